/*
 * Shows the splash screen, holding it behind a network-status overlay and an overlay-permission
 * prompt until SplashScreen asks to move on to MainActivity. onCreate sets up
 * NetworkHeartbeatManager, may schedule the permission request for the first resume, and builds
 * the Compose tree. The tree reads two sources: the manager's isNetworkAvailable flow and
 * overlayPermissionGranted, which onResume refreshes. The settings-page result callback only logs,
 * so onResume is what pushes a changed permission into the UI.
 */
package com.example.papagatescreen.ui.splash

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.example.papagatescreen.MainActivity
import com.example.papagatescreen.heartbeat.NetworkHeartbeatManager
import com.example.papagatescreen.ui.components.NetworkStatusOverlay
import com.example.papagatescreen.utils.LogUtil
import com.example.papagatescreen.utils.hideSystemBars
import kotlinx.coroutines.launch

class SplashActivity : ComponentActivity() {
    // 悬浮窗权限请求码
    private val OVERLAY_PERMISSION_REQUEST_CODE = 1001

    // 悬浮窗权限状态，每次回到前台时刷新，从设置页返回后界面随之重组
    private var overlayPermissionGranted by mutableStateOf(false)
    
    // 创建一个ActivityResultLauncher
    private val overlayPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        // 设置页不返回 RESULT_OK，以实际权限判断
        if (hasOverlayPermission()) {
            // 用户授予了悬浮窗权限
            LogUtil.i("SplashActivity: 已获取悬浮窗权限")
        } else {
            // 用户拒绝了悬浮窗权限
            LogUtil.i("SplashActivity: 用户拒绝了悬浮窗权限")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Initialised synchronously so it finishes before the launched onCreate call and before
        // setContent collects isNetworkAvailable.
        NetworkHeartbeatManager.init(this)
        // Runs in lifecycleScope, so this work is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            NetworkHeartbeatManager.onCreate(this@SplashActivity)
        }
        hideSystemBars(this)
        
        // 检查并请求悬浮窗权限
        checkAndRequestOverlayPermission()

        // The no-argument collectAsState overload applies to a StateFlow, so the first frame
        // already uses the flow's current value, and each new value recomposes both the overlay
        // and SplashScreen.
        setContent {
            // 网络状态
            val isConnected = NetworkHeartbeatManager.isNetworkAvailable
                .collectAsState().value
            
            // 最外层：断网 Overlay（网络每次状态变化都会重组）
            NetworkStatusOverlay(
                networkUnavailable = !isConnected,
                onManualCheckNetwork = {
                    LogUtil.i("SplashActivity: 手动测试网络状态")
                    NetworkHeartbeatManager.checkNetworkStatus(this, true)
                },
                hideSystemBars = { hideSystemBars(this) }
            ) {

                // 业务页面：Splash
                SplashScreen(
                    onNavigate = { _ ->
                        startActivity(
                            Intent(this, MainActivity::class.java)
                        )
                        overridePendingTransition(0, 0)
                        finish()
                    },
                    context = this,
                    isConnected = isConnected,
                    hasOverlayPermission = overlayPermissionGranted,
                    onRequestOverlayPermission = { requestOverlayPermission() }
                )
            }
        }

    }

    // 检查是否有悬浮窗权限
    private fun hasOverlayPermission(): Boolean {
        // Asks the system directly each time rather than caching, so a grant or revoke made in
        // settings is seen on the next call.
        return Settings.canDrawOverlays(this)
    }

    // 请求悬浮窗权限
    private fun requestOverlayPermission() {
        // The package URI opens the overlay setting for this app rather than the list of all apps.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        )
        // The callback registered above only logs the outcome; the UI picks up the change through
        // onResume.
        overlayPermissionLauncher.launch(intent)
        // 使用新的ActivityResultLauncher代替startActivityForResult
    }

    // 在应用启动时请求悬浮窗权限
    private fun checkAndRequestOverlayPermission() {
        // When permission is already granted nothing is scheduled, so the settings page opens at
        // most once per onCreate from this path.
        if (!hasOverlayPermission()) {
            // 如果没有权限，请求权限
            LogUtil.i("SplashActivity: 没有悬浮窗权限，需要请求")

            // 使用协程延迟请求，确保Activity完全启动
            lifecycleScope.launchWhenResumed {
                // launchWhenResumed holds this back until the activity first reaches RESUMED, so
                // the settings page opens on top of a fully started splash screen.
                requestOverlayPermission()
            }
        } else {
            LogUtil.i("SplashActivity: 已有悬浮窗权限")
        }
    }
    override fun onResume() {
        super.onResume()
        // Re-applied on every resume, including the return from the settings page.
        hideSystemBars(this)
        // Writing this mutableStateOf recomposes SplashScreen with the fresh permission value, for
        // example after the user comes back from the settings page.
        overlayPermissionGranted = hasOverlayPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
