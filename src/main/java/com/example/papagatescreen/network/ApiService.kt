/*
 * Declares the two Retrofit GET calls used by the gate. Each sends the device ID as the device_id
 * query parameter and returns the body wrapped in ApiResponse. The relative paths resolve against
 * NetworkManager.baseUrl; with ID gate-1 the request path is /api/device/info?device_id=gate-1.
 * Both are suspend functions and must be called from a coroutine.
 */
package com.example.papagatescreen.network

import com.example.papagatescreen.network.response.ApiResponse
import com.example.papagatescreen.network.response.DeviceInfo
import com.example.papagatescreen.network.response.DevicePassageRecord
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {
    // 获取设备当前的通行消息
    @GET("api/device/enterMsg")
    suspend fun getEnterMsg(@Query("device_id") deviceId: String): ApiResponse<DevicePassageRecord>

    // 获取设备信息（入场、离场、超时描述）
    @GET("api/device/info")
    suspend fun getDeviceInfo(@Query("device_id") deviceId: String): ApiResponse<DeviceInfo>
}
