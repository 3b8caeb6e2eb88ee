/*
 * Plain screen models built by MessageProcessor. The key in each carries the message ID, and the
 * card classes hold the record's strings unformatted.
 */
package com.example.papagatescreen.ui.components

// 信息卡片中的一个字段
data class CardField(val label: String, val value: String)

// 成功界面的场景：入场或离场
enum class SuccessSceneType { IN, OUT }

// 入场/离场成功界面数据，key 为消息ID
data class SuccessContentData(
    val key: String,
    val title: String,
    val userImg: String?,
    val userName: String,
    val sceneType: SuccessSceneType,
    val cardData: SuccessCardData
)

/**
 * Holds the entry/exit card values; both times are always present even for an entry.
 */
data class SuccessCardData(
    val entryTime: String,
    val exitTime: String,
    val credentialType: String,
    val braceletNumber: String,
    val validCount: String,
    val validDuration: String,
    val usageDuration: String
)

// 超时补费界面数据，key 为消息ID，qrCodeUrl 为补费码（图片地址或待生成二维码的链接）
data class OvertimeContentData(
    val key: String,
    val title: String,
    val userName: String,
    val cardData: OvertimeCardData,
    val qrCodeUrl: String
)

/**
 * Shares its first four fields with SuccessCardData and swaps count and usage for overtime
 * duration and amount due.
 */
data class OvertimeCardData(
    val entryTime: String,
    val exitTime: String,
    val credentialType: String,
    val braceletNumber: String,
    val validDuration: String,
    val overtimeDuration: String,
    val amountToPay: String
)
