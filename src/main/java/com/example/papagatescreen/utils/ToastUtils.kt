/*
 * Shows a coloured, rounded text toast. The work is posted to the main looper, so callers on IO
 * threads can use it; the toast is then cancelled after durationMs.
 */
package com.example.papagatescreen.utils

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.example.papagatescreen.ui.theme.errorRed
import com.example.papagatescreen.ui.theme.successGreen

// 提示类型：决定背景颜色
enum class ToastType(val color: Color) {
    SUCCESS(successGreen),
    ERROR(errorRed)
}

// 提示位置
enum class ToastPosition(val gravity: Int, val yOffset: Int) {
    CENTER(Gravity.CENTER, 0),
    /**
     * The Y offset of 120 is in pixels and lifts the bottom toast above the screen edge.
     */
    BOTTOM(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 120)
}

/**
 * 自定义提示框：按类型着色，按位置显示，约 durationMs 后消失
 * 可在任意线程调用（消息心跳在 IO 线程调用），显示切换到主线程
 */
fun showCustomToast(
    context: Context,
    message: String,
    type: ToastType,
    position: ToastPosition = ToastPosition.BOTTOM,
    durationMs: Long = 2000L
) {
    // The Handler on the main looper is what makes calls from background threads work; the delayed
    // cancel below uses the same handler.
    val handler = Handler(Looper.getMainLooper())
    handler.post {
        // Using the application context keeps the toast from holding onto an activity.
        val toast = Toast(context.applicationContext)
        @Suppress("DEPRECATION")
        toast.view = TextView(context).apply {
            text = message
            textSize = 22f
            setTextColor(android.graphics.Color.WHITE)
            // Padding and corner radius are raw pixels, not dp.
            setPadding(48, 24, 48, 24)
            background = GradientDrawable().apply {
                cornerRadius = 24f
                setColor(type.color.toArgb())
            }
        }
        // LENGTH_LONG is only the upper bound. With the default 2000 ms, the delayed cancel hides
        // the toast at about 2 s; a longer duration simply lets the toast expire on its own.
        toast.duration = Toast.LENGTH_LONG
        toast.setGravity(position.gravity, 0, position.yOffset)
        // Each call creates its own toast, so rapid calls queue up rather than replace one
        // another.
        toast.show()
        // LENGTH_LONG 约3.5秒，到时提前取消，使显示时长为 durationMs
        handler.postDelayed({ toast.cancel() }, durationMs)
    }
}
