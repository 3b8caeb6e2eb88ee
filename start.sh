#!/usr/bin/env bash
# 启动：在本机启动闸机服务器替身（已在运行则沿用），再在 Robolectric 中运行应用，参数为运行秒数（默认 120）
cd "$(dirname "$0")"
python3 stubs/gate_server.py 2>/dev/null &
trap 'kill $! 2>/dev/null' EXIT
mvn -q -B test -Dtest=AppRun -Dseconds="${1:-120}"
