/*
 * Test helpers that act for the device. setNetwork fakes the active network's internet capability.
 * idle and waitFor advance the paused main looper. screenTexts and click read and press Compose
 * nodes by walking every ComposeView's semantics tree.
 */
package com.example.papagatescreen

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

// 测试与启动入口共用：替设备设置网络、推进主线程、读取和点击屏幕

fun setNetwork(connected: Boolean) {
    // isNetworkAvailable reads this shadowed active network, so the value here decides what it
    // returns.
    val connectivityManager = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (connected) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Replaces the capabilities each time, so calling with false removes INTERNET.
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
}

/**
 * Advances the looper clock by ms and runs every task due in that window; the default of 0 runs
 * only tasks already due.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

// 推进主线程（快于真实时间），直到条件满足（等待 IO 线程上的网络请求）
fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
    // Each pass sleeps 20 ms of real time so IO threads can progress, and advances the UI 100 ms,
    // so UI time runs about five times faster than real time. An unmet condition ends with
    // IllegalStateException 等待超时.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "等待超时" }
        Thread.sleep(20)
        idle(100)
    }
}

private fun nodes(activity: Activity): List<SemanticsNode> {
    // Flattens the view tree depth-first, parents before children.
    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    // Only Compose host views implement ViewRootForTest; the unmerged tree keeps each Text as its
    // own node.
    return views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
        .flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

// 屏幕上的文字与图片描述，按显示顺序
fun screenTexts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
}

fun click(activity: Activity, text: String) {
    // first throws NoSuchElementException when no node carries exactly this text.
    var node: SemanticsNode? = nodes(activity).first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    // Text nodes are usually inside a clickable parent, such as a Button, so the search climbs
    // until it finds OnClick. With no clickable ancestor, the !! below throws.
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
}
