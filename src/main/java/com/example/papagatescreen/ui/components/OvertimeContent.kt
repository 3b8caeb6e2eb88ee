/*
 * Shows a full-screen overtime-payment notice: a title with a live countdown, the user name, a
 * description, and a white card holding a three-row field grid, the amount due and, when a URL is
 * given, a payment code. A 60-second countdown restarts each time data.key changes and calls
 * onCountdownFinished once it reaches zero. The description text comes from
 * DeviceInfoChecker.deviceInfoFlow, with a built-in text used when that value is null. The code
 * area chooses between an image loader and QRCodePreview by looking at the URL's ending and
 * scheme.
 */
package com.example.papagatescreen.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.papagatescreen.R
import com.example.papagatescreen.ui.theme.errorRed
import com.example.papagatescreen.ui.theme.warningYellow
import com.example.papagatescreen.utils.DeviceInfoChecker
import kotlinx.coroutines.delay

/**
 * The caller supplies onCountdownFinished, which runs once per data.key after about 60 seconds. If
 * the composable leaves composition first, or the key changes, LaunchedEffect cancels the
 * coroutine and the callback is not run for that key.
 */
@Composable
fun OvertimeContent(
    data: OvertimeContentData,
    onCountdownFinished: () -> Unit // 倒计时结束回调
) {
    // The count is remembered across recompositions but is not keyed by data.key. The effect below
    // therefore resets it by hand. Because it is observable state, each decrement recomposes the
    // "(Ns)" text.
    var countdownSeconds by remember { mutableIntStateOf(60) } // 60秒倒计时
    // Collecting the flow as state recomposes the screen whenever the device info changes. The
    // value can be null, which is why it is read with ?. below.
    val info by DeviceInfoChecker.deviceInfoFlow.collectAsState()

    // 启动倒计时
    LaunchedEffect(data.key) {
        // The reset is needed because the remembered count survives a key change. For example, if
        // the key changes with 23 s left, the old effect is cancelled, and without this line the
        // new loop would resume from 23 instead of 60.
        countdownSeconds = 60
        // Sixty one-second ticks bring the count from 60 to 0. Each delay is a cancellable
        // suspension point, so cancellation stops the loop between ticks. The real elapsed time
        // can be slightly longer than 60 s.
        while (countdownSeconds > 0) {
            delay(1000)
            countdownSeconds--
        }
        // This is reached only when the loop finishes without being cancelled, and it runs on the
        // effect's coroutine.
        onCountdownFinished()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 10.dp, top = 25.dp, end = 10.dp, bottom = 10.dp)
    ) {
        // weight(1f) gives this block all the height the card does not use, so the card sits at
        // the bottom at its natural height.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.padding(bottom = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = data.title,
                    style = TextStyle(
                        color = warningYellow,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    fontFamily = FontFamily.Serif
                )
                // Shows the current remaining count, for example "(45s)" fifteen seconds after a
                // reset.
                Text(
                    text = "(${countdownSeconds}s)", // 显示倒计时
                    modifier = Modifier.padding(start = 14.dp),
                    style = TextStyle(
                        color = Color.Gray,
                        fontSize = 24.sp
                    ),
                    fontFamily = FontFamily.Serif,
                )
            }

            Text(
                text = data.userName,
                modifier = Modifier.padding(top = 15.dp, bottom = 20.dp),
                style = TextStyle(
                    color = Color.Black,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Medium
                ),
                fontFamily = FontFamily.Serif
            )

            // The elvis fallback applies both when info is null and when its out_overtime_des
            // field is null. Any non-null value from the flow is shown exactly as it is.
            val outOvertimeDesc = info?.out_overtime_des ?: "您的使用时间已超出票种时长，需要补费，请与七分钟内完成支付，超时将恢复出场时间的计算"
            Text(
                text = outOvertimeDesc,
                modifier = Modifier.padding(bottom = 0.dp),
                style = TextStyle(
                    color = Color.Gray,
                    fontSize = 22.sp
                ),
                fontFamily = FontFamily.SansSerif
            )
        }

        // 主卡片容器 - 超时状态信息展示卡片
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .shadow(
                    elevation = 18.dp, // 阴影半径
                    shape = RoundedCornerShape(16.dp),
                    ambientColor = Color(0xFF005EFF).copy(alpha = 0.13f), // 透明度约0.13
                    spotColor = Color(0xFF005EFF).copy(alpha = 0.13f)
                ),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 0.dp // Card本身不加阴影，交给外部Modifier
            )
        ) {
            // When the code column is absent, the left Box is the only weighted child. Weights are
            // shared among weighted children only, so its 0.7 then takes the whole row width
            // instead of 70%.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // 左侧信息区域
                Box(
                    modifier = Modifier.weight(0.7f)
                ) {
                    // The grid is rebuilt on every recomposition from data.cardData, pairing each
                    // fixed label with its value: two fields per row, three rows.
                    Column {
                        // 信息网格 - 3行4列布局
                        val infoGrid = listOf(
                            // 第一行
                            listOf(
                                CardField("入场时间", data.cardData.entryTime),
                                CardField("出场时间", data.cardData.exitTime)
                            ),
                            // 第二行
                            listOf(
                                CardField("凭证类型/名称", data.cardData.credentialType),
                                CardField("手环编号", data.cardData.braceletNumber)
                            ),
                            // 第三行
                            listOf(
                                CardField("有效时长", data.cardData.validDuration),
                                CardField("超时时长", data.cardData.overtimeDuration)
                            )
                        )

                        // Only the rows before the last get 15dp of bottom spacing. With three
                        // rows, rows 0 and 1 get the gap and row 2 gets none, so nothing extra
                        // sits above the amount line's own 50dp top padding.
                        infoGrid.forEachIndexed { rowIndex, row ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        end = 20.dp,
                                        bottom = if (rowIndex < infoGrid.size - 1) 15.dp else 0.dp
                                    ),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each field takes weight 1f, so the two fields in a row split the
                                // width equally. Inside a field, the label uses a fixed 140dp plus
                                // 12dp of padding and the value gets the rest.
                                row.forEach { item ->
                                    Row(
                                        modifier = Modifier.weight(1f),
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text(
                                            text = item.label,
                                            modifier = Modifier
                                                .padding(end = 12.dp)
                                                .width(140.dp),
                                            style = TextStyle(
                                                color = Color.Gray,
                                                fontSize = 18.sp,
                                                fontWeight = FontWeight.Medium
                                            )
                                        )
                                        // The red highlight is chosen by comparing the label text,
                                        // so changing the overtime label in the grid above would
                                        // also drop its colour. Long values are cut to two lines
                                        // with an ellipsis.
                                        Text(
                                            text = item.value,
                                            style = TextStyle(
                                                color = if (item.label == "超时时长") errorRed else Color.Black,
                                                fontSize = 18.sp
                                            ),
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 2
                                        )
                                    }
                                }
                            }
                        }
                        // The amount is inserted as the string supplied in cardData, with no
                        // formatting, after a 50dp gap below the grid.
                        Text(
                            text = "需补费金额：${data.cardData.amountToPay}",
                            modifier = Modifier.padding(top = 50.dp),
                            style = TextStyle(
                                color = Color.Red,
                                fontSize = 35.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            fontFamily = FontFamily.Serif
                        )
                    }
                }

                // 右侧二维码区域
                if (data.qrCodeUrl.isNotEmpty()) {
                    // This column, with its 0.3 weight, is composed only for a non-empty URL.
                    Column(
                        modifier = Modifier
                            .weight(0.3f)
                            .padding(top = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        when {
                            data.qrCodeUrl.endsWith(".png") || data.qrCodeUrl.endsWith(".jpg") || data.qrCodeUrl.endsWith(
                                ".jpeg"
                            ) -> {
                                // Coil loads the image and shows the placeholder drawable while it
                                // loads and the error drawable if loading fails. FillBounds
                                // stretches the result to the 188dp square without keeping its
                                // aspect ratio.
                                AsyncImage(
                                    model = data.qrCodeUrl,
                                    contentDescription = "小程序码",
                                    modifier = Modifier.size(188.dp),
                                    placeholder = painterResource(R.drawable.qrcode),
                                    error = painterResource(R.drawable.error),
                                    contentScale = ContentScale.FillBounds
                                )
                            }

                            // Any other http or https URL is passed to QRCodePreview at the same
                            // 188 size.
                            data.qrCodeUrl.startsWith("http://") || data.qrCodeUrl.startsWith("https://") -> {
                                QRCodePreview(url = data.qrCodeUrl, size = 188)
                            }

                            else -> {
                                // 不处理
                            }
                        }
                        // The caption is composed whenever the column is, including when the when
                        // expression drew nothing. For example, a non-empty URL with neither a
                        // matching ending nor an http(s) scheme still shows the caption.
                        Text(
                            text = "请扫码补费",
                            modifier = Modifier.padding(top = 20.dp),
                            style = TextStyle(
                                color = Color.Black,
                                fontSize = 25.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            fontFamily = FontFamily.Serif,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}
