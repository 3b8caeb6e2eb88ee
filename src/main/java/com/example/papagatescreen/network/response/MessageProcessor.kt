/*
 * Maps one passage record to screen data by its type. "in" and "out" share a branch, and inside it
 * the title and SuccessSceneType are chosen by the type, so "out" gives 离场成功 with OUT. "overtime"
 * builds OvertimeContentData with the payment code and amount but no count or usage fields. msg_id
 * becomes each result's key. String values are copied unchanged.
 */
package com.example.papagatescreen.network.response

import com.example.papagatescreen.ui.components.OvertimeCardData
import com.example.papagatescreen.ui.components.OvertimeContentData
import com.example.papagatescreen.ui.components.SuccessCardData
import com.example.papagatescreen.ui.components.SuccessContentData
import com.example.papagatescreen.ui.components.SuccessSceneType
import com.example.papagatescreen.utils.LogUtil

/**
 * 消息处理器：把通行记录转换为界面数据
 */
object MessageProcessor {
    /**
     * @return 入场、离场为 SuccessContentData，超时为 OvertimeContentData，未知类型为 null（界面保持不变）
     */
    fun processMessage(record: DevicePassageRecord): Any? = when (record.type) {
        "in", "out" -> SuccessContentData(
            key = record.msg_id,
            title = if (record.type == "in") "入场成功" else "离场成功",
            userImg = record.user_img,
            userName = record.user_name,
            sceneType = if (record.type == "in") SuccessSceneType.IN else SuccessSceneType.OUT,
            cardData = SuccessCardData(
                entryTime = record.entry_time,
                exitTime = record.exit_time,
                credentialType = record.credential_type,
                braceletNumber = record.bracelet_number,
                validCount = record.valid_count,
                validDuration = record.valid_duration,
                usageDuration = record.usage_duration
            )
        )

        "overtime" -> OvertimeContentData(
            key = record.msg_id,
            title = "超时补费",
            userName = record.user_name,
            qrCodeUrl = record.qr_code_url,
            cardData = OvertimeCardData(
                entryTime = record.entry_time,
                exitTime = record.exit_time,
                credentialType = record.credential_type,
                braceletNumber = record.bracelet_number,
                validDuration = record.valid_duration,
                overtimeDuration = record.overtime_duration,
                amountToPay = record.amount_to_pay
            )
        )

        else -> {
            // Matching is exact and case-sensitive, so "vip" or "IN" land here. The caller
            // receives null and MainActivity keeps the current screen.
            LogUtil.i("MessageProcessor: 未知消息类型: ${record.type}")
            null
        }
    }
}
