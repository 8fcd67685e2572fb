/*
 * Handles Firebase Cloud Messaging token and data events for the gateway. When a new token
 * arrives, onNewToken stores it in the shared preferences file and calls the companion's
 * registerDeviceWithServer. That method builds a JSON description of the device and posts it
 * asynchronously to two register paths on each of up to two base URLs. When a send-type data push
 * arrives, onMessageReceived holds a partial wake lock, checks that a phone and some content are
 * present, and starts WhatsAppService as a foreground service with the job fields as intent
 * extras. Every registration call reuses the companion's single OkHttpClient.
 */
package com.seldania.whatsappgateway

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class WhatsAppFCMService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "WhatsAppFCMService"
        /**
         * One client shared by all registration calls, so its connection pool and dispatcher are
         * reused.
         */
        val httpClient = OkHttpClient()

        /**
         * Explicit URL and key arguments win over stored preferences, which win over the built-in
         * defaults; the second elvis covers a null result from getString.
         */
        fun registerDeviceWithServer(context: Context, token: String, customServerUrl: String? = null, customApiKey: String? = null) {
            val prefs = context.getSharedPreferences("wa_gateway_prefs", Context.MODE_PRIVATE)
            val serverUrl = customServerUrl ?: prefs.getString("server_url", "https://backend.example") ?: "https://backend.example"
            val apiKey = customApiKey ?: prefs.getString("api_key", "YOUR_API_KEY") ?: "YOUR_API_KEY"

            // Fall back to the default server for emulator loopback or blank URLs
            val cleanUrl = if (serverUrl.contains("10.0.2.2") || serverUrl.isBlank()) {
                "https://backend.example"
            } else {
                serverUrl.trimEnd(*charArrayOf())
            }

            // ANDROID_ID is preferred; Build.SERIAL and then a fixed label are used only if the
            // earlier lookup yields null.
            val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: Build.SERIAL ?: "unknown_device"
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            
            // Detect installed apps
            val pm = context.packageManager
            // getPackageInfo throws when the package is not installed, so the catch turns that
            // into false.
            val hasW4b = try { pm.getPackageInfo("com.whatsapp.w4b", 0); true } catch(e: Exception) { false }
            val hasWhatsApp = try { pm.getPackageInfo("com.whatsapp", 0); true } catch(e: Exception) { false }
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            // If the battery service is unavailable, 100 is reported instead of leaving the field
            // out.
            val batteryLevel = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 100

            val json = JSONObject().apply {
                put("deviceId", deviceId)
                put("deviceName", deviceName)
                put("fcmToken", token)
                put("", hasW4b)
                put("hasWhatsapp", hasWhatsApp)
                put("model", Build.MODEL)
                put("manufacturer", Build.MANUFACTURER)
                put("androidVersion", Build.VERSION.RELEASE)
                put("battery", batteryLevel)
                put("network", "Online")
            }

            // The body is built once and reused for every request below.
            val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

            // We try to register to multiple backend endpoints
            val urlsToTry = listOf(cleanUrl, "https://backend.example").distinct()
            val endpoints = mutableListOf<String>()
            for (u in urlsToTry) {
                val base = u.trimEnd(*charArrayOf())
                endpoints.add("$base/api/whatsapp-worker/register")
                endpoints.add("$base/api/whatsapp/register")
            }

            // Each endpoint is posted whatever the others' outcome; calls run concurrently on
            // OkHttp's dispatcher and failures are only logged.
            for (endpoint in endpoints) {
                val request = Request.Builder()
                    .url(endpoint)
                    .addHeader("x-api-key", apiKey)
                    .post(requestBody)
                    .build()

                httpClient.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.w(TAG, "FCM Token registration failed for $endpoint: ${e.message}")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // use closes the response, which returns the connection to the pool.
                        response.use {
                            Log.d(TAG, "FCM Token registered with $endpoint: ${response.code}")
                        }
                    }
                })
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM Token generated")

        val prefs = getSharedPreferences("wa_gateway_prefs", Context.MODE_PRIVATE)
        // apply() writes asynchronously; the token is saved before registration so it is kept even
        // if every request fails.
        prefs.edit().putString("fcm_token", token).apply()

        // applicationContext is passed so the companion never holds a reference to the service
        // instance.
        registerDeviceWithServer(applicationContext, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "FCM Push Received from: ${remoteMessage.from}")

        // Grab wake lock
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "WhatsAppGateway::FCMWakeLock"
        )
        // The timeout frees the lock by itself if the delayed release below never runs.
        wakeLock.acquire(90000L) // Keep wake lock for up to 90 seconds max

        try {
            val data = remoteMessage.data
            Log.d(TAG, "FCM Data payload: $data")

            val type = data["type"]
            if (type == "send_whatsapp" || type == "dispatch_whatsapp") {
                // Without a job id in the payload, the current epoch milliseconds serve as one.
                val jobId = data[""] ?: "${System.currentTimeMillis()}"
                val phone = data["phone"] ?: ""
                // caption is read only when message is absent.
                val message = data["message"] ?: data["caption"] ?: ""
                val mediaUrl = data["mediaUrl"]
                val mediaType = data["mediaType"]
                val targetApp = data["app"] ?: "auto"

                // A send needs a phone plus either text or a media URL; for example, a payload
                // with a phone and mediaUrl but no message still passes.
                if (phone.isNotEmpty() && (message.isNotEmpty() || !mediaUrl.isNullOrEmpty())) {
                    Log.d(TAG, "Waking up WhatsAppService to send message to $phone (Job: $jobId)")

                    val serviceIntent = Intent(this, WhatsAppService::class.java).apply {
                        putExtra("action", "")
                        putExtra("", jobId)
                        putExtra("phone", phone)
                        putExtra("message", message)
                        putExtra("mediaUrl", mediaUrl)
                        putExtra("mediaType", mediaType)
                        putExtra("app", targetApp)
                    }
                    // The started service must call startForeground within the system deadline, or
                    // the system stops it.
                    startForegroundService(serviceIntent)
                } else {
                    Log.e(TAG, "FCM message received but phone/content is missing: $data")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling FCM message: ${e.message}", e)
        } finally {
            // The lock is kept for 15 seconds after this handler returns, giving the started
            // service time to run; the second isHeld check skips release if the 90-second timeout
            // already dropped it.
            if (wakeLock.isHeld) {
                // Release the wake lock after a delay
                Handler(Looper.getMainLooper()).postDelayed({
                    if (wakeLock.isHeld) wakeLock.release()
                }, 15000) // Hold for 15 seconds
            }
        }
    }
}
