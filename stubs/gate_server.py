#!/usr/bin/env python3
"""闸机服务器的替身（真实服务器无法获得）：提供本应用的两个 GET 接口，数据全部来自 POST。

  POST /api/device/info?device_id=ID      正文为设备信息 JSON，登记该设备
  POST /api/device/enterMsg?device_id=ID  正文为通行记录 JSON，分配下一个 msg_id，成为该设备的当前消息
  GET  以上两个路径                        未登记的设备返回 code 404、message 设备未注册；没有记录时 data 为 null

用法：python3 stubs/gate_server.py [端口]，默认 8080，只监听 127.0.0.1
"""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PATHS = ("/api/device/info", "/api/device/enterMsg")
devices = {}   # 设备ID -> 设备信息
messages = {}  # 设备ID -> 当前通行记录
last_msg_id = 0
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, message, data=None):
        body = json.dumps({"code": code, "message": message, "data": data}, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def target(self):
        url = urlparse(self.path)
        return url.path, parse_qs(url.query).get("device_id", [""])[0]

    def do_GET(self):
        path, device = self.target()
        if path not in PATHS:
            return self.send_error(404)
        if device not in devices:
            return self.reply(404, "设备未注册")
        self.reply(200, "ok", devices[device] if path == PATHS[0] else messages.get(device))

    def do_POST(self):
        global last_msg_id
        path, device = self.target()
        if path not in PATHS:
            return self.send_error(404)
        try:
            data = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.reply(400, "JSON 格式错误")
        with lock:
            if path == PATHS[0]:
                devices[device] = data
            else:
                last_msg_id += 1
                data["msg_id"] = str(last_msg_id)
                messages[device] = data
        self.reply(200, "ok", data)

    def log_message(self, *args):
        pass  # 应用每秒轮询一次，不逐条打印


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
