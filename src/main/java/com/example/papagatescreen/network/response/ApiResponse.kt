/*
 * Describes the JSON shapes that Gson fills. Every DevicePassageRecord parameter has a default, so
 * Kotlin generates a parameterless constructor; fields missing from the JSON keep their empty
 * defaults. DeviceInfo texts are nullable and stay null when absent.
 */
package com.example.papagatescreen.network.response

/**
 * 服务器统一响应：code 为 200 表示成功
 */
data class ApiResponse<T>(
    val code: Int,
    val message: String,
    val data: T?
) {
    /**
     * This checks the code in the body, not the HTTP status: an HTTP 200 reply carrying
     * {"code":404} counts as a failure.
     */
    val isSuccess: Boolean
        get() = code == 200
}

/**
 * 设备通行记录，type 为 in、out 或 overtime
 */
data class DevicePassageRecord(
    val msg_id: String = "",
    val type: String = "",
    val user_name: String = "",
    val user_img: String? = null,
    val entry_time: String = "",
    val exit_time: String = "",
    val credential_type: String = "",
    val bracelet_number: String = "",
    val valid_count: String = "",
    val valid_duration: String = "",
    val usage_duration: String = "",
    val overtime_duration: String = "",
    val amount_to_pay: String = "",
    val qr_code_url: String = ""
)

/**
 * 设备信息：入场成功、离场成功、超时补费的描述文字
 */
data class DeviceInfo(
    val in_success_des: String? = null,
    val out_success_des: String? = null,
    val out_overtime_des: String? = null
)
