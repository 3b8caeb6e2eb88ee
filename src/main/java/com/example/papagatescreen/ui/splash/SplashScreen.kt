/*
 * Startup page that shows the app name and the ANDROID_ID an installer registers on the server. It
 * hands that ID to onNavigate after the connection has been up for two seconds. The
 * overlay-permission button appears only when permission is missing and never holds back
 * navigation.
 */
package com.example.papagatescreen.ui.splash

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.papagatescreen.R
import kotlinx.coroutines.delay

/**
 * 启动页：显示应用名称和设备ID（安装人员据此在服务器登记设备）
 * 网络连通后停留约2秒，带设备ID调用 onNavigate；悬浮窗权限缺失时显示申请按钮，但不阻止进入
 */
@Composable
fun SplashScreen(
    onNavigate: (String) -> Unit,
    context: Context,
    isConnected: Boolean,
    hasOverlayPermission: Boolean,
    onRequestOverlayPermission: () -> Unit
) {
    // Read once per composition; a null ID is shown and passed on as an empty string.
    val deviceId = remember {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    // Keyed on isConnected: if the connection drops during the delay, the running effect is
    // cancelled and no navigation happens until it comes back.
    LaunchedEffect(isConnected) {
        if (isConnected) {
            // The two seconds restart from zero each time isConnected turns true.
            delay(2000L)
            onNavigate(deviceId)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = stringResource(R.string.app_name), fontSize = 48.sp, fontWeight = FontWeight.Bold)
        Text(
            text = "设备ID：$deviceId",
            modifier = Modifier.padding(top = 20.dp),
            color = Color.Gray,
            fontSize = 22.sp
        )
        // Permission is only offered here; this screen does not re-check it after the request.
        if (!hasOverlayPermission) {
            Button(onClick = onRequestOverlayPermission, modifier = Modifier.padding(top = 40.dp)) {
                Text(text = "开启悬浮窗权限", fontSize = 22.sp)
            }
        }
    }
}
