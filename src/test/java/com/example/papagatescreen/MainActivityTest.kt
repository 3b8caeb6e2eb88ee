/*
 * Drives MainActivity against a fake server and checks that a record is shown and then returns to
 * idle after its countdown. The dispatcher answers by path, and the enterMsg body embeds whatever
 * record is current, so every poll receives the same message.
 */
package com.example.papagatescreen

import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.example.papagatescreen.heartbeat.MessageHeartbeatManager
import com.example.papagatescreen.network.NetworkManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * MockWebServer starts lazily when url() is first called in setUp.
     */
    private val server = MockWebServer()
    /**
     * Read at dispatch time, so show() must set it before the activity starts polling.
     */
    private var record = ""

    @Before
    fun setUp() {
        Settings.Secure.putString(ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver, Settings.Secure.ANDROID_ID, "gate-1")
        // Any path other than the two for gate-1 gets a code-404 body.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                when (request.path) {
                    "/api/device/info?device_id=gate-1" ->
                        """{"code":200,"message":"ok","data":{"in_success_des":"欢迎入场","out_success_des":"欢迎再来","out_overtime_des":"请扫码补费后离场"}}"""
                    "/api/device/enterMsg?device_id=gate-1" -> """{"code":200,"message":"ok","data":$record}"""
                    else -> """{"code":404,"message":"设备未注册","data":null}"""
                }
            )
        }
        NetworkManager.baseUrl = server.url("/").toString()
        // The poller's last ID is process-wide, so an ID from a previous test could otherwise
        // suppress this test's record.
        MessageHeartbeatManager.lastMsgId = null
    }

    @After
    fun tearDown() = server.shutdown()

    // 启动主页，等到记录与设备信息描述都显示出来
    private fun show(record: String, vararg expected: String): MainActivity {
        this.record = record
        // setup() runs onCreate, which starts both the info fetch and polling.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until both the record fields and the server description are on screen, covering
        // both requests.
        waitFor { screenTexts(main).containsAll(expected.toList()) }
        return main
    }

    @Test
    fun showsEntryRecordThenIdlesAfterItsCountdown() {
        val main = show(
            """{"msg_id":"7","type":"in","user_name":"张三","entry_time":"09:00","exit_time":"18:00","credential_type":"年卡","bracelet_number":"B-12","valid_count":"3","valid_duration":"8小时"}""",
            "入场成功", "(10s)", "张三", "欢迎入场", "入场时间", "09:00", "18:00", "年卡", "手环编号", "B-12", "有效次数", "3", "8小时"
        )
        // 9 s into a 10 s countdown, the entry screen must still be showing.
        idle(9000)
        assertTrue("入场成功" in screenTexts(main))
        // 每秒一跳，加上帧调度的延迟
        idle(1500)
        // After the countdown, the screen must be idle even though the server keeps returning
        // msg_id 7, so the repeated ID has to be ignored.
        assertEquals(listOf("闸机屏"), screenTexts(main))
    }

    @Test
    fun showsOvertimeRecordWithQrCodeThenIdlesAfterItsCountdown() {
        val main = show(
            """{"msg_id":"8","type":"overtime","user_name":"李四","overtime_duration":"1小时","amount_to_pay":"¥12.00","qr_code_url":"http://127.0.0.1/pay/8"}""",
            "超时补费", "(60s)", "李四", "请扫码补费后离场", "超时时长", "1小时", "需补费金额：¥12.00", "补费二维码", "请扫码补费"
        )
        // With a plain link as qr_code_url, the screen is expected to show the generated QR code
        // described as 补费二维码, not the 小程序码 variant.
        assertFalse("小程序码" in screenTexts(main))
        // The overtime countdown is 60 s: still visible at 59 s, idle 2.5 s later.
        idle(59000)
        assertTrue("超时补费" in screenTexts(main))
        idle(2500)
        assertEquals(listOf("闸机屏"), screenTexts(main))
        main.finish()
    }
}
