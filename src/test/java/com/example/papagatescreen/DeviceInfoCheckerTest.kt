/*
 * Checks that a failed device-info reply shows the server message and keeps earlier info.
 */
package com.example.papagatescreen

import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.example.papagatescreen.network.NetworkManager
import com.example.papagatescreen.utils.DeviceInfoChecker
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceInfoCheckerTest {
    @Test
    fun failedAnswerToastsItsMessageAndKeepsTheKnownInfo() = runBlocking {
        val server = MockWebServer()
        // The server answers in queue order: the first call succeeds and the second gets code 404
        // inside an HTTP 200 body.
        server.enqueue(MockResponse().setBody("""{"code":200,"message":"ok","data":{"in_success_des":"欢迎入场"}}"""))
        server.enqueue(MockResponse().setBody("""{"code":404,"message":"设备未注册","data":null}"""))
        // Assigning the URL rebuilds the shared ApiService; this lasts for the whole process, so
        // other tests set their own.
        NetworkManager.baseUrl = server.url("/").toString()

        DeviceInfoChecker.checkDeviceInfo(ApplicationProvider.getApplicationContext(), "gate-1")
        DeviceInfoChecker.checkDeviceInfo(ApplicationProvider.getApplicationContext(), "gate-1")
        // The toast is posted to the main looper, so it appears only after idling.
        idle()

        // takeRequest returns the first recorded request, which proves the device ID was sent as
        // device_id.
        assertEquals("/api/device/info?device_id=gate-1", server.takeRequest().path)
        // The description from the first answer survives the failed second one.
        assertEquals("欢迎入场", DeviceInfoChecker.deviceInfoFlow.value?.in_success_des)
        assertEquals("设备未注册", (ShadowToast.getLatestToast().view as TextView).text)
        server.shutdown()
    }
}
