/*
 * Fetches this device's descriptions and publishes them on a StateFlow that starts as null.
 */
package com.example.papagatescreen.utils

import android.content.Context
import com.example.papagatescreen.network.NetworkManager
import com.example.papagatescreen.network.response.DeviceInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 设备信息检查
 * 从服务器获取本设备的入场、离场、超时描述，通过 deviceInfoFlow 发布给界面
 */
object DeviceInfoChecker {
    /**
     * Only this object writes the value; readers get the read-only view below.
     */
    private val _deviceInfoFlow = MutableStateFlow<DeviceInfo?>(null)
    val deviceInfoFlow: StateFlow<DeviceInfo?> = _deviceInfoFlow.asStateFlow()

    /**
     * 获取设备信息，失败时提示服务器消息并保留原有信息
     * @param deviceId 设备ID（Settings.Secure.ANDROID_ID）
     */
    suspend fun checkDeviceInfo(context: Context, deviceId: String) {
        try {
            val response = NetworkManager.apiService.getDeviceInfo(deviceId)
            // Checks the body's code, not the HTTP status.
            if (response.isSuccess) {
                // Any successful reply replaces the value, including one whose data is null.
                _deviceInfoFlow.value = response.data
                LogUtil.i("DeviceInfoChecker: 设备信息已更新: ${response.data}")
            } else {
                // A non-200 body code shows the server's text as an error toast and leaves the
                // previous info in place. For example, a 404 after a successful fetch keeps the
                // earlier descriptions.
                showCustomToast(context, response.message, ToastType.ERROR)
            }
        } catch (e: Exception) {
            // 服务器不可达时只记录，消息心跳会提示
            LogUtil.e("DeviceInfoChecker: 获取设备信息异常: $e")
        }
    }
}
