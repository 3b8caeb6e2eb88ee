/*
 * Wraps a page with a disconnection overlay. The page content is always composed; when the flag is
 * set, a translucent black layer with a message and a manual-check button is drawn over it.
 * Toggling the flag adds or removes only the overlay, so the page keeps its state.
 */
package com.example.papagatescreen.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 断网遮罩：显示页面内容，断网时在其上覆盖提示和手动检测按钮
 * @param networkUnavailable 断网时为 true，显示遮罩
 */
@Composable
fun NetworkStatusOverlay(
    networkUnavailable: Boolean,
    onManualCheckNetwork: () -> Unit,
    hideSystemBars: () -> Unit,
    content: @Composable () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Composed first, so in the Box it sits underneath the overlay.
        content()
        if (networkUnavailable) {
            // 遮罩出现时再次隐藏系统栏
            LaunchedEffect(Unit) { hideSystemBars() }
            // Uses 0.8 alpha so the page stays faintly visible behind the message.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.8f)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = "网络连接已断开", color = Color.White, fontSize = 36.sp)
                // The button only invokes the callback; the caller decides how the check updates
                // networkUnavailable.
                Button(onClick = onManualCheckNetwork, modifier = Modifier.padding(top = 30.dp)) {
                    Text(text = "检测网络", fontSize = 24.sp)
                }
            }
        }
    }
}
