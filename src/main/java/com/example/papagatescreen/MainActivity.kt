/*
 * Runs the gate screen. onCreate hides the system bars, reads the device's ANDROID_ID, fetches the
 * device descriptions once and starts the singleton message poller. Non-null poll results are
 * written into the Compose state `message` on the UI thread. The content block switches on that
 * value's type, and each screen's finish callback sets it back to null, which returns to the idle
 * screen. The poller runs outside this activity's lifecycle, so onDestroy has to stop it.
 */
package com.example.papagatescreen

import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.example.papagatescreen.heartbeat.MessageHeartbeatManager
import com.example.papagatescreen.ui.components.OvertimeContent
import com.example.papagatescreen.ui.components.OvertimeContentData
import com.example.papagatescreen.ui.components.SuccessContent
import com.example.papagatescreen.ui.components.SuccessContentData
import com.example.papagatescreen.utils.DeviceInfoChecker
import com.example.papagatescreen.utils.LogUtil
import com.example.papagatescreen.utils.hideSystemBars
import kotlinx.coroutines.launch

/**
 * 主页：轮询本设备的通行消息，显示入场/离场或超时补费界面，倒计时结束回到待机界面
 */
class MainActivity : ComponentActivity() {
    // 当前显示的消息，null 为待机界面
    private var message by mutableStateOf<Any?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemBars(this)

        // A missing ANDROID_ID becomes an empty string, and the same value goes to both the
        // device-info request and the poller.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // This runs once per onCreate, alongside polling. Its result is published on
        // DeviceInfoChecker.deviceInfoFlow and is not read here.
        lifecycleScope.launch {
            DeviceInfoChecker.checkDeviceInfo(this@MainActivity, deviceId)
        }
        MessageHeartbeatManager.start(deviceId, this, object : MessageHeartbeatManager.MessageCallback {
            override fun onMessageReceived(message: Any?) {
                // 未知类型的消息不改变当前界面
                if (message != null) {
                    // The poller runs on Dispatchers.IO, so the write is posted to the main
                    // thread. A newer message replaces the one on screen, even in the middle of
                    // its countdown.
                    runOnUiThread { this@MainActivity.message = message }
                }
            }

            override fun onError(error: String) {
                // 心跳任务已提示，这里只记录
                LogUtil.e("MainActivity: 消息心跳错误: $error")
            }
        })

        setContent {
            // Copying the delegated property into a local lets the `is` branches smart-cast, which
            // Kotlin does not allow on a delegated var.
            when (val current = message) {
                is SuccessContentData -> SuccessContent(current) { message = null }
                is OvertimeContentData -> OvertimeContent(current) { message = null }
                else -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = stringResource(R.string.app_name), fontSize = 48.sp)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Polling runs in its own scope, so without this call it would keep calling back into a
        // destroyed activity.
        MessageHeartbeatManager.stop()
    }
}
