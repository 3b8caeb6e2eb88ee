/*
 * Polls the server for the device's latest message about once a second for as long as the calling
 * coroutine scope is active, and hands each new message to the callback. Duplicates are filtered
 * by comparing msg_id with MessageHeartbeatManager.lastMsgId, which is shared state kept outside
 * this loop. Server failures and unexpected exceptions show an error toast and call onError. JSON
 * parse errors are only logged.
 */
package com.example.papagatescreen.heartbeat

import android.content.Context
import com.example.papagatescreen.network.NetworkManager
import com.example.papagatescreen.network.response.MessageProcessor
import com.example.papagatescreen.utils.LogUtil
import com.example.papagatescreen.utils.ToastType
import com.example.papagatescreen.utils.showCustomToast
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 消息心跳任务
 * 每秒轮询服务器，获取设备消息
 */
internal suspend fun CoroutineScope.messageHeartbeatLoop(
    deviceId: String,
    context: Context,
    callback: MessageHeartbeatManager.MessageCallback
) {
    // The loop condition is checked once per round, so after the scope is cancelled the current
    // request and delay still finish or throw before the loop exits.
    while (isActive) {
        try {
            val response = NetworkManager.apiService.getEnterMsg(deviceId)

            // When isSuccess is false, response.message goes both to the toast and to onError, so
            // the two always show the same text.
            if (response.isSuccess) {
                // 检查data字段是否为空
                val data = response.data
                if (data != null) {
                    // Only a changed msg_id triggers processing. For example, if ids 7, 7, 8
                    // arrive, id 7 is handled once and id 8 once.
                    val currentMsgId = data.msg_id

                    // 每次都输出当前和上一次的消息ID
                    LogUtil.i("MessageHeartbeatManager: 当前消息ID: $currentMsgId, 上一次消息ID: ${MessageHeartbeatManager.lastMsgId}")

                    // 检查msg_id是否与上一次不同
                    if (currentMsgId != MessageHeartbeatManager.lastMsgId) {
                        // 处理消息
                        val processedMessage = MessageProcessor.processMessage(data)

                        // 回调处理结果
                        callback.onMessageReceived(processedMessage)

                        // 更新上一次的消息ID
                        MessageHeartbeatManager.lastMsgId = currentMsgId
                        // lastMsgId is only updated after the callback returns. If processMessage
                        // or the callback throws, the generic catch handles it, and the same id is
                        // tried again on the next poll.
                        LogUtil.i("MessageHeartbeatManager: 消息处理完成，更新上一次消息ID为: $currentMsgId")
                    } else {
                        LogUtil.i("MessageHeartbeatManager: 消息ID相同，不重复处理")
                    }
                } else {
                    // data字段为空，不处理
                    LogUtil.i("MessageHeartbeatManager: data字段类型不是DevicePassageRecord，不处理: $data")
                }
            } else {
                // 失败时弹出自定义提示框
                showCustomToast(context, response.message, ToastType.ERROR)
                callback.onError(response.message)
            }
        } catch (e: JsonSyntaxException) {
            // This catch must come before the generic Exception catch, so that parse errors stay
            // silent instead of popping a toast every second.
            LogUtil.e("MessageHeartbeatManager: Json解析异常，可能是data字段类型不匹配")
            LogUtil.e("MessageHeartbeatManager: 异常详情: ${e.message}")
            LogUtil.e("MessageHeartbeatManager: 异常堆栈: ${e.stackTraceToString()}")
            // 不显示Toast，避免频繁弹窗
        } catch (e: CancellationException) {
            // 任务被取消，正常结束
            break
        } catch (e: Exception) {
            // This catch follows the CancellationException catch, so cancellation ends the loop
            // rather than being reported as an error and polled again.
            LogUtil.e("MessageHeartbeatManager: 心跳任务异常: $e")
            val errorMessage = "获取消息异常: ${e.message}"
            showCustomToast(context, errorMessage, ToastType.ERROR)
            callback.onError(errorMessage)
        }

        // 等待1秒后继续轮询
        delay(1000L)
    }
    // This line is reached when isActive turns false, or when a cancellation is caught inside the
    // try block.
    LogUtil.i("MessageHeartbeatManager: 心跳任务已取消")
}
