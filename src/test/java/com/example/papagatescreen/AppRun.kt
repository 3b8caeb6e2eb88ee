/*
 * Runs the app inside Robolectric as if on a device. It sets ANDROID_ID and an internet-capable
 * network, starts SplashActivity, and then loops in real time. Each pass advances the main looper
 * 100 ms, follows intents into this app's own activities, prints new toasts and screen-text
 * changes, and saves a PNG whenever the activity or its first text changes. It runs for the
 * seconds system property, 120 by default.
 */
package com.example.papagatescreen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.example.papagatescreen.ui.splash.SplashActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * 应用的启动入口（不在常规测试中运行，见 README 的 start.sh）：Robolectric 充当设备。
 * 只做设备的部分：给设备 ANDROID_ID 和已连通的网络，启动 SplashActivity 及应用要打开的本应用页面，
 * 按真实时间推进主线程 -Dseconds 秒；屏幕文字变化、提示和应用发出的 Intent 都打印出来，每个新画面存为 target/screen-N.png。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
class AppRun {
    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The splash screen displays and forwards this ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c2a1b0e9d8c7a")
        // Without this, isNetworkAvailable would see no internet capability.
        setNetwork(true)
        // setup drives the activity through create, start, resume and visible, so it composes
        // immediately.
        var controller: ActivityController<out Activity> = Robolectric.buildActivity(SplashActivity::class.java).setup()
        var texts = emptyList<String>()
        var screen = ""
        var shots = 0
        var toasts = 0
        // A non-numeric seconds property makes toLong throw before the loop starts.
        val end = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "120").toLong()
        while (System.currentTimeMillis() < end) {
            // Sleeping 100 ms of real time, then advancing the looper 100 ms, keeps UI time
            // roughly in step with the real-time network threads.
            Thread.sleep(100)
            idle(100)
            val activity = controller.get()
            // nextStartedActivity pops the recorded intent, so each launch is handled once.
            shadowOf(activity).nextStartedActivity?.let { intent ->
                println("Intent: $intent")
                val component = intent.component
                if (component?.packageName == app.packageName) {
                    // The old controller is torn down only if the app finished it; otherwise it is
                    // just dropped and replaced.
                    if (activity.isFinishing) controller.pause().stop().destroy()
                    @Suppress("UNCHECKED_CAST")
                    controller = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup()
                }
            }
            // Comparing counts catches every new toast; the latest toast's view is assumed to be
            // the TextView that showCustomToast builds.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("提示: " + (ShadowToast.getLatestToast().view as TextView).text)
            }
            val current = controller.get()
            val now = screenTexts(current)
            if (now != texts) {
                texts = now
                println("屏幕: " + now.joinToString(" | "))
            }
            // 画面以页面和首行文字区分，倒计时变化不算新画面
            val view = current.window.decorView
            // The width check skips capture before the first layout, since createBitmap rejects
            // zero sizes. The key used is the activity name plus the first text, for example
            // "MainActivity 入场成功", so countdown updates do not produce new images.
            if ("${current.javaClass.simpleName} ${now.firstOrNull()}" != screen && view.width > 0) {
                screen = "${current.javaClass.simpleName} ${now.firstOrNull()}"
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The target directory must already exist; shots is incremented before the name is
                // built, so files start at screen-1.png.
                File("target/screen-${++shots}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("画面已保存: target/screen-$shots.png ($screen)")
            }
        }
        controller.pause().stop().destroy()
    }
}
