/*
 * Keeps a process-wide StateFlow of whether the network is reachable, refreshed by a background
 * loop every 3 seconds. init must be called first: it does one immediate check and then starts the
 * loop. onCreate adds a check each time an activity resumes. Every path goes through
 * checkNetworkStatus, which writes the same flow. stopHeartbeat cancels the loop.
 */
package com.example.papagatescreen.heartbeat

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.example.papagatescreen.utils.LogUtil
import com.example.papagatescreen.utils.NetworkUtils
import com.example.papagatescreen.utils.ToastPosition
import com.example.papagatescreen.utils.ToastType
import com.example.papagatescreen.utils.showCustomToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 网络心跳管理器
 * 使用单例模式管理网络心跳任务，实现每3秒轮询一次，实时监控网络状态
 */
object NetworkHeartbeatManager {
    // 网络状态间隔：3秒
    private const val HEARTBEAT_INTERVAL_MS = 3000L

    // 心跳任务
    private var heartbeatJob: Job? = null

    // 网络状态
    private val _isNetworkAvailable = MutableStateFlow(true)
    /**
     * The initial value is true, so collectors see "available" until the first check runs.
     * StateFlow only emits when the value actually changes.
     */
    val isNetworkAvailable: StateFlow<Boolean> = _isNetworkAvailable.asStateFlow()

    /**
     * 初始化网络心跳
     * @param context 应用上下文
     */
    fun init(context: Context) {
        // 先进行一次网络状态检测
        checkNetworkStatus(context)
        // 启动心跳任务
        startHeartbeat(context)
    }

    /**
     * 随 Activity 生命周期：在其存续期间，每次回到前台都重新检测网络状态
     */
    suspend fun onCreate(activity: ComponentActivity) {
        // repeatOnLifecycle suspends until the activity is destroyed and reruns the block on every
        // entry into RESUMED. The caller therefore has to launch this from a coroutine it does not
        // need to continue past this call.
        activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            checkNetworkStatus(activity)
        }
    }

    /**
     * 启动心跳任务
     */
    private fun startHeartbeat(context: Context) {
        // 取消之前的任务
        stopHeartbeat()

        // 启动新的心跳任务
        heartbeatJob = CoroutineScope(Dispatchers.IO).launch {
            // 每3秒检测一次网络状态
            while (isActive) {
                // The loop calls checkNetworkStatus with the default isManualTest=false, so
                // periodic checks never show a toast.
                checkNetworkStatus(context)
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
        // startHeartbeat calls stopHeartbeat first, so calling init again replaces the loop
        // instead of running two loops side by side.
        LogUtil.i("NetworkHeartbeatManager: 网络心跳服务已启动，每3秒执行一次")
    }

    /**
     * 主动检测网络状态
     * @param context 应用上下文
     * @param isManualTest 是否为手动检测（手动检测时显示Toast提示）
     */
    fun checkNetworkStatus(context: Context, isManualTest: Boolean = false) {
        // This may run on an IO thread from the loop or on the main thread from onCreate. Both
        // write the same StateFlow, whose value setter is thread-safe.
        val isAvailable = NetworkUtils.isNetworkAvailable(context)
        _isNetworkAvailable.value = isAvailable
        LogUtil.i("NetworkHeartbeatManager: 网络状态更新: $isAvailable")

        // 只在手动检测时显示Toast
        if (isManualTest) {
            // The toast text and type are chosen from the same result that was just stored, so
            // what the user sees matches the flow's value.
            val message = if (isAvailable) "网络连接正常" else "网络连接失败"
            val toastType = if (isAvailable) ToastType.SUCCESS else ToastType.ERROR
            showCustomToast(
                context,
                message,
                toastType,
                ToastPosition.CENTER,
                2000L
            )
        }
    }

    /**
     * 停止心跳任务
     */
    fun stopHeartbeat() {
        // 取消任务
        heartbeatJob?.let {
            // A job that has already completed or been cancelled is not cancelled again and is not
            // logged.
            if (it.isActive) {
                it.cancel()
                LogUtil.i("NetworkHeartbeatManager: 网络心跳服务已停止")
            }
        }
        // The reference is cleared whether or not the job was still active, so the next start
        // always begins from an empty slot.
        heartbeatJob = null
    }
}
