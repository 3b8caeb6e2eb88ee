/*
 * Hides the status and navigation bars for a kiosk-style screen.
 */
package com.example.papagatescreen.utils

import android.app.Activity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 隐藏状态栏和导航栏，滑动边缘时临时显示
 */
fun hideSystemBars(activity: Activity) {
    WindowInsetsControllerCompat(activity.window, activity.window.decorView).apply {
        hide(WindowInsetsCompat.Type.systemBars())
        // Swiping from an edge shows the bars temporarily; they then hide again without another
        // call.
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
