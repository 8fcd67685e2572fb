package com.seldania.whatsappgateway

import android.content.*
import android.net.Uri
import android.os.*
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class GatewayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("wa_gateway_prefs", Context.MODE_PRIVATE)
    private val server = MockWebServer()
    private val serverUrl get() = server.url("/").toString().trimEnd('/')

    @After fun stopServer() = server.shutdown()

    private fun push(vararg data: Pair<String, String>): Intent? {
        val bundle = Bundle().apply { data.forEach { putString(it.first, it.second) } }
        Robolectric.setupService(WhatsAppFCMService::class.java).onMessageReceived(RemoteMessage(bundle))
        return shadowOf(app).nextStartedService
    }

    private fun sendThroughWhatsApp(intent: Intent?): Intent? {
        Robolectric.buildService(WhatsAppService::class.java, intent).create().startCommand(0, 1)
        repeat(100) { if (shadowOf(app).peekNextStartedActivity() == null) Thread.sleep(100) }
        return shadowOf(app).nextStartedActivity
    }

    @Test fun pushStartsWhatsAppServiceUnderWakeLock() {
        val intent = push("type" to "send_whatsapp", "phone" to "+49 151 234", "message" to "Hi")!!
        assertEquals("auto", intent.getStringExtra("app"))
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        shadowOf(Looper.getMainLooper()).idleFor(15, SECONDS)
        assertFalse(wakeLock.isHeld)
    }

    @Test fun pushWithoutPhoneStartsNothing() {
        assertNull(push("type" to "dispatch_whatsapp", "message" to "Hi"))
    }

    @Test fun textOpensChatWithMessage() {
        val chat = sendThroughWhatsApp(push("type" to "send_whatsapp", "phone" to "+49 151 234", "message" to "Hi there"))!!
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("https://api.whatsapp.com/send?phone=49151234&text=Hi%20there", chat.dataString)
        assertEquals("com.whatsapp.w4b", chat.`package`)
    }

    @Test fun mediaIsDownloadedAndSharedToChat() {
        server.enqueue(MockResponse().setBody("IMAGE"))
        val send = sendThroughWhatsApp(push("type" to "dispatch_whatsapp", "phone" to "49151234", "caption" to "Look",
            "mediaUrl" to "$serverUrl/a.jpg", "mediaType" to "image/jpeg", "app" to "whatsapp"))!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("49151234@s.whatsapp.net", send.getStringExtra("jid"))
        assertEquals("com.whatsapp", send.`package`)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("IMAGE", File(app.cacheDir, uri.lastPathSegment!!).readText())
    }

    @Test fun newTokenIsStoredAndRegisteredWithConfiguredServer() {
        prefs.edit().putString("server_url", serverUrl).putString("api_key", "prefs-key").commit()
        Robolectric.setupService(WhatsAppFCMService::class.java).onNewToken("token-1")
        assertEquals("token-1", prefs.getString("fcm_token", null))
        val paths = (1..2).map {
            val request = server.takeRequest(10, SECONDS)!!
            assertEquals("prefs-key", request.getHeader("x-api-key"))
            assertEquals("token-1", JSONObject(request.body.readUtf8()).getString("fcmToken"))
            request.path
        }
        assertEquals(setOf("/api/whatsapp-worker/register", "/api/whatsapp/register"), paths.toSet())
    }

    @Test fun callerServerAndKeyWinOverPreferences() {
        prefs.edit().putString("api_key", "prefs-key").commit()
        WhatsAppFCMService.registerDeviceWithServer(app, "token-2", serverUrl, "caller-key")
        assertEquals("caller-key", server.takeRequest(10, SECONDS)!!.getHeader("x-api-key"))
    }
}
