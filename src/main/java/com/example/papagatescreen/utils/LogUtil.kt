/*
 * Sends every app log line to android.util.Log under one tag, so logcat can filter on it.
 */
package com.example.papagatescreen.utils

import android.util.Log

/**
 * 日志工具，所有日志使用同一个标签
 */
object LogUtil {
    private const val TAG = "GateScreen"

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
