/*
 * Feeds the poller a scripted sequence of replies and checks what reaches its callback.
 */
package com.example.papagatescreen

import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.example.papagatescreen.heartbeat.MessageHeartbeatManager
import com.example.papagatescreen.network.NetworkManager
import com.example.papagatescreen.ui.components.OvertimeContentData
import com.example.papagatescreen.ui.components.SuccessContentData
import com.example.papagatescreen.ui.components.SuccessSceneType
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessageHeartbeatTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        MessageHeartbeatManager.stop()
        server.shutdown()
    }

    @Test
    fun pollingHandsOnEachNewMessageOnceAndReportsFailures() {
        // The replies, in order: a new message, the same ID again, a code-404 body, data of the
        // wrong JSON type, an unknown type, an overtime record and an exit record. Only four
        // callbacks are expected: entry, null for vip, overtime and exit.
        listOf(
            """{"code":200,"message":"ok","data":{"msg_id":"1","type":"in","user_name":"张三"}}""",
            """{"code":200,"message":"ok","data":{"msg_id":"1","type":"in","user_name":"张三"}}""",
            """{"code":404,"message":"设备未注册","data":null}""",
            """{"code":200,"message":"ok","data":"类型不符"}""",
            """{"code":200,"message":"ok","data":{"msg_id":"2","type":"vip"}}""",
            """{"code":200,"message":"ok","data":{"msg_id":"3","type":"overtime","user_name":"李四"}}""",
            """{"code":200,"message":"ok","data":{"msg_id":"4","type":"out"}}"""
        ).forEach { server.enqueue(MockResponse().setBody(it)) }
        // A bare HTTP 500 comes last so that the second error ends the wait.
        server.enqueue(MockResponse().setResponseCode(500))
        NetworkManager.baseUrl = server.url("/").toString()
        // Resets the shared last ID so msg_id 1 counts as new.
        MessageHeartbeatManager.lastMsgId = null

        // Callbacks arrive on an IO thread while assertions run on the test thread, so concurrent
        // lists are used.
        val received = CopyOnWriteArrayList<Any?>()
        val errors = CopyOnWriteArrayList<String>()
        MessageHeartbeatManager.start("gate-1", ApplicationProvider.getApplicationContext(), object : MessageHeartbeatManager.MessageCallback {
            override fun onMessageReceived(message: Any?) {
                received += message
            }

            override fun onError(error: String) {
                errors += error
            }
        })
        // Two errors are expected: the 404 message and the HTTP 500 failure. The wrong-type data
        // must not add one.
        waitFor { errors.size == 2 }

        assertEquals("/api/device/enterMsg?device_id=gate-1", server.takeRequest().path)
        // Four, not five: the second reply with msg_id 1 is expected to be skipped.
        assertEquals(4, received.size)
        val entry = received[0] as SuccessContentData
        assertEquals(listOf("1", "入场成功", "张三", SuccessSceneType.IN), listOf(entry.key, entry.title, entry.userName, entry.sceneType))
        // 未知类型不产生界面
        assertNull(received[1])
        val overtime = received[2] as OvertimeContentData
        assertEquals(listOf("3", "超时补费", "李四"), listOf(overtime.key, overtime.title, overtime.userName))
        val exit = received[3] as SuccessContentData
        assertEquals(listOf("离场成功", SuccessSceneType.OUT), listOf(exit.title, exit.sceneType))
        // 类型不符的 data 只记录日志，不回调 onError
        assertEquals("设备未注册", errors[0])
        // Retrofit reports the 500 as an exception, which the poller is expected to wrap with the
        // 获取消息异常 prefix.
        assertTrue(errors[1], errors[1].startsWith("获取消息异常: HTTP 500"))
        // The same text must also appear as the latest toast.
        assertEquals(errors[1], (ShadowToast.getLatestToast().view as TextView).text)
    }
}
