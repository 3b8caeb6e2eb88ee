/*
 * Keeps one polling coroutine per process. start cancels any previous job and launches
 * messageHeartbeatLoop on a fresh IO scope, and stop cancels it. lastMsgId is shared mutable
 * state, so tests reset it before each run.
 */
package com.example.papagatescreen.heartbeat

import android.content.Context
import com.example.papagatescreen.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 消息心跳管理器
 * 使用单例模式管理消息心跳任务，每秒轮询一次本设备的消息
 */
object MessageHeartbeatManager {
    // 上一次处理的消息ID，相同ID不重复处理
    var lastMsgId: String? = null

    // 心跳任务
    private var heartbeatJob: Job? = null

    /**
     * 消息回调
     */
    interface MessageCallback {
        // message 为 MessageProcessor.processMessage 的结果
        fun onMessageReceived(message: Any?)

        /**
         * The tests expect either the server's message or text starting with 获取消息异常.
         */
        fun onError(error: String)
    }

    /**
     * 启动消息心跳，替换正在运行的任务
     */
    fun start(deviceId: String, context: Context, callback: MessageCallback) {
        // Stopping first means a second start never leaves two loops polling and calling different
        // callbacks.
        stop()
        // The scope is not tied to any lifecycle, so the job reference kept here is the only
        // handle for ending it.
        heartbeatJob = CoroutineScope(Dispatchers.IO).launch {
            messageHeartbeatLoop(deviceId, context, callback)
        }
        LogUtil.i("MessageHeartbeatManager: 消息心跳服务已启动，设备ID: $deviceId")
    }

    /**
     * 停止消息心跳
     */
    fun stop() {
        heartbeatJob?.cancel()
        // Clearing the reference makes a repeated stop a no-op.
        heartbeatJob = null
    }
}
