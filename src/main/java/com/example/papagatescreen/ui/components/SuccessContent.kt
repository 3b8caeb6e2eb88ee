/*
 * Builds the success screen shown after a gate entry or exit, with a title, a countdown, the
 * user's avatar and name, a description, and a bottom-aligned info card. SuccessContent counts
 * down from 10 seconds in a coroutine keyed on data.key and then calls onCountdownFinished so the
 * caller can leave the screen. The description comes from the device info StateFlow and is chosen
 * by scene type. generateFields turns the card data into rows of label/value pairs, which the card
 * lays out as a grid.
 */
package com.example.papagatescreen.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.example.papagatescreen.R
import com.example.papagatescreen.ui.theme.successGreen
import com.example.papagatescreen.utils.DeviceInfoChecker

import kotlinx.coroutines.delay

// 生成字段数据工具函数

fun generateFields(sceneType: SuccessSceneType, cardData: SuccessCardData): List<List<CardField>> {

    // The when has no else branch, so it lists both scene types, and each row it returns holds
    // exactly two fields, which the card renders side by side.
    return when (sceneType) {

        // Entry shows three rows (six fields), including bracelet number, valid count and valid
        // duration; OUT swaps these for a single usage duration.
        SuccessSceneType.IN -> {

            // 入场界面：3行2列

            listOf(

                listOf(

                    CardField("入场时间", cardData.entryTime),

                    CardField("出场时间", cardData.exitTime)

                ),

                listOf(

                    CardField("凭证类型/名称", cardData.credentialType),

                    CardField("手环编号", cardData.braceletNumber)

                ),

                listOf(

                    CardField("有效次数", cardData.validCount),

                    CardField("有效时长", cardData.validDuration)

                )

            )

        }

        // Exit shows two rows, so the card is one row shorter than the entry card.
        SuccessSceneType.OUT -> {

            // 离场界面：2行2列

            listOf(

                listOf(

                    CardField("入场时间", cardData.entryTime),

                    CardField("出场时间", cardData.exitTime)

                ),

                listOf(

                    CardField("凭证类型/名称", cardData.credentialType),

                    CardField("使用时长", cardData.usageDuration)

                )

            )

        }

    }

}

/**

 * 通用成功内容组件（入场/离场通用）

 */

@Composable
fun SuccessContent(
    data: SuccessContentData,
    onCountdownFinished: () -> Unit
) {
    // 倒计时状态管理
    val countdownSeconds = remember { mutableIntStateOf(10) }

    // The StateFlow's current value is read on every recomposition, so a device info update
    // redraws the description; it may be null before any info arrives.
    val deviceInfo = DeviceInfoChecker.deviceInfoFlow.collectAsState().value

    // 启动倒计时
    LaunchedEffect(data.key) {
        // The counter comes from an unkeyed remember, so when data.key changes it still holds the
        // old count; resetting it here makes each new key start a fresh 10-second countdown.
        countdownSeconds.intValue = 10
        // It starts at 10 and drops by one after each roughly one-second delay, showing 10s, 9s,
        // down to 0s, so it reaches 0 after about ten seconds.
        while (countdownSeconds.intValue > 0) {
            delay(1000)
            countdownSeconds.intValue--
        }
        // The callback runs once per key after the loop ends; if the composable leaves the
        // composition or data.key changes first, the coroutine is cancelled and the callback is
        // not called for that key.
        onCountdownFinished()
    }

    // The Column and the Card are both children of this Box; the Card comes second, so it is drawn
    // over the Column and pinned to the bottom edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 0.dp, top = 30.dp, end = 0.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // 主内容区域
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 主标题 + 倒计时
            Row(
                modifier = Modifier.padding(bottom = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title sits on one line with the countdown, at a larger size and in the
                // success colour.
                Text(
                    text = data.title,
                    style = TextStyle(
                        color = successGreen,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    fontFamily = FontFamily.Serif
                )

                // This reads the mutable state, so the label recomposes on every tick.
                Text(
                    text = "(${countdownSeconds.intValue}s)",
                    modifier = Modifier.padding(start = 14.dp),
                    style = TextStyle(
                        color = Color.Gray,
                        fontSize = 24.sp
                    ),
                    fontFamily = FontFamily.Serif
                )
            }

            // 用户头像
            if (!data.userImg.isNullOrEmpty()) {
                // The remote image loads through Coil; the default avatar shows while it loads and
                // replaces it if loading fails, so the 100dp circle is never empty.
                AsyncImage(
                    model = data.userImg,
                    contentDescription = "用户头像",
                    modifier = Modifier
                        .size(100.dp)
                        .clip(CircleShape),
                    placeholder = painterResource(R.drawable.default_user),
                    error = painterResource(R.drawable.default_user),
                    contentScale = ContentScale.FillBounds

                )
            } else {
                // A null or empty URL skips the network load and uses the bundled default avatar
                // directly.
                Image(
                    painter = painterResource(R.drawable.default_user),
                    contentDescription = "用户头像",
                    modifier = Modifier
                        .size(100.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.FillBounds

                )
            }

            // 用户名
            Text(
                text = data.userName,
                modifier = Modifier.padding(top = 20.dp, bottom = 20.dp),
                style = TextStyle(
                    color = Color.Black,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Medium
                ),
                fontFamily = FontFamily.Serif
            )

            // A missing device info object or a null field gives an empty string, so the
            // description Text still renders, with no text.
            val inSuccessDes = deviceInfo?.in_success_des ?: ""
            val outSuccessDes = deviceInfo?.out_success_des ?: ""
            // Each scene type picks its own configured message, so entry and exit can show
            // different descriptions.
            val description = when (data.sceneType) {
                SuccessSceneType.IN -> inSuccessDes
                SuccessSceneType.OUT -> outSuccessDes
            }
            // 描述文本
            Text(
                text = description,
                modifier = Modifier.padding(bottom = 30.dp),
                style = TextStyle(
                    color = Color.Gray,
                    fontSize = 22.sp
                ),
                fontFamily = FontFamily.Serif
            )
        }

        // 信息卡片（底部对齐）
        Card(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .shadow(
                    elevation = 18.dp,
                    shape = RoundedCornerShape(16.dp),
                    ambientColor = Color(0xFF005EFF).copy(alpha = 0.13f),
                    spotColor = Color(0xFF005EFF).copy(alpha = 0.13f)
                ),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            ),
            elevation = CardDefaults.cardElevation(0.dp) // 移除默认阴影，使用自定义阴影
        ) {
            // The bottom padding is smaller than the top because each row adds 20dp of bottom
            // padding itself, which spaces the last row from the card edge.
            Column(
                modifier = Modifier.padding(start=25.dp, top = 25.dp, end = 25.dp, bottom = 5.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The fields are rebuilt on each recomposition of this block; with IN this makes
                // three rows, with OUT two.
                generateFields(data.sceneType, data.cardData).forEach { row ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 20.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each field cell gets weight 1f, so the two cells in a row split the card
                        // width evenly.
                        row.forEach { field ->
                            Row(
                                modifier = Modifier.weight(1f),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // The label has a fixed width of 150dp plus 25dp of end padding,
                                // so values in the same column line up no matter how long the
                                // label is.
                                Text(
                                    text = field.label,
                                    modifier = Modifier
                                        .padding(end = 25.dp)
                                        .width(150.dp),
                                    style = TextStyle(
                                        color = Color.Gray,
                                        fontSize = 22.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                )

                                // The value takes whatever width is left in its half of the row,
                                // wraps to at most two lines, and ends with an ellipsis when it is
                                // longer.
                                Text(
                                    text = field.value,
                                    style = TextStyle(
                                        color = Color.Black,
                                        fontSize = 22.sp
                                    ),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
