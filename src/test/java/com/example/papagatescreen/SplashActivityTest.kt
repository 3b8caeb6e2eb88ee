/*
 * Robolectric tests that run SplashActivity through its online and offline startup paths. Each
 * test sets the network state, builds the activity, advances time, and then checks started
 * intents, screen texts, toasts and whether the activity is finishing. The heartbeat is stopped
 * after each test so its polling does not carry into the next one.
 */
package com.example.papagatescreen

import android.provider.Settings
import android.view.Gravity
import android.widget.TextView
import com.example.papagatescreen.heartbeat.NetworkHeartbeatManager
import com.example.papagatescreen.ui.splash.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @After
    fun tearDown() = NetworkHeartbeatManager.stopHeartbeat()

    @Test
    fun connectedSplashAsksForOverlayPermissionAndOpensMainScreen() {
        setNetwork(true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(1000)
        // At 1000 ms the splash must still be open, while by 2500 ms in total it must have
        // navigated away.
        assertFalse(splash.isFinishing)
        idle(1500)

        // Drains every intent the splash started, keyed by action or else by component class name,
        // so the overlay settings intent and the MainActivity intent get distinct keys.
        val started = generateSequence { shadowOf(splash).nextStartedActivity }.associateBy { it.action ?: it.component?.className }
        assertEquals(setOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, MainActivity::class.java.name), started.keys)
        assertEquals("package:${splash.packageName}", started[Settings.ACTION_MANAGE_OVERLAY_PERMISSION]?.dataString)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun offlineOverlayChecksOnDemandAndClearsWhenNetworkReturns() {
        setNetwork(false)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        idle()
        assertTrue("网络连接已断开" in screenTexts(splash))

        click(splash, "检测网络")
        idle()
        assertEquals("网络连接失败", (ShadowToast.getLatestToast().view as TextView).text)
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().gravity)

        // 在设置页授予悬浮窗权限后返回，申请按钮消失
        assertTrue("开启悬浮窗权限" in screenTexts(splash))
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and then resuming stands in for returning from the settings screen, where the
        // permission is checked again.
        controller.pause().resume()
        idle()
        assertFalse("开启悬浮窗权限" in screenTexts(splash))

        // 网络恢复后，下一次3秒检测移除遮罩
        setNetwork(true)
        // Allows 4000 ms, which is more than one 3-second check interval.
        waitFor(4000) { "网络连接已断开" !in screenTexts(splash) }
        assertFalse(splash.isFinishing)
    }
}
