/*
 * Claims a vault request when a broadcast arrives, by POSTing the stored API key to the server's
 * claim endpoint. onReceive reads the request id and notification details from the intent, then
 * does all network work on a daemon thread. That thread takes a settings snapshot, builds the
 * claim URL, and sends the JSON body through postJson. Each outcome is reported with a toast,
 * which postToast hands to the main looper. The notification is cancelled only after a 2xx
 * response.
 */
package com.obtalor.warboardnative

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.widget.Toast
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

class VaultClaimReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION = "com.obtalor.warboardnative.CLAIM_VAULT"
        const val EXTRA_REQUEST_ID = "request_id"
        const val EXTRA_NOTIF_TAG = "notif_tag"
        const val EXTRA_NOTIF_ID = "notif_id"
        private const val TAG = "VaultClaim"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Without a request id there is nothing to claim, so the broadcast is ignored.
        val requestId = intent.getStringExtra(EXTRA_REQUEST_ID) ?: return
        val notifTag = intent.getStringExtra(EXTRA_NOTIF_TAG)
        // -1 marks an absent notification id, which later skips dismissal.
        val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, -1)
        val appCtx = context.applicationContext
        // The HTTP work runs on a background thread, off the main thread.
        thread(isDaemon = true, name = "warboard-claim") {
            // runBlocking blocks this worker thread until the key and base URL are read.
            val (apiKey, baseUrl) = runBlocking { Prefs.snapshot(appCtx) }
            if (apiKey.isBlank()) {
                postToast(appCtx, "No API key — open Settings to set it")
                return@thread
            }
            val base = baseUrl.trimEnd('/')
            // The id is form-encoded, so "a b" becomes "a+b" in the path.
            val url = "$base/api/oc/vault-request/" +
                URLEncoder.encode(requestId, "UTF-8") + "/claim"
            val body = "{\"key\":\"$apiKey\"}"
            // Only the status code is used; the response body is discarded.
            val (code, _) = try {
                postJson(url, body)
            } catch (e: Exception) {
                Log.w(TAG, "Claim POST failed: ${e.message}")
                postToast(appCtx, "Claim failed — ${e.message}")
                return@thread
            }
            if (code !in 200..299) {
                // 409 gets its own message; any other non-2xx code is shown as a number.
                val msg = if (code == 409) "Already being fulfilled"
                    else "Claim failed (HTTP $code)"
                postToast(appCtx, msg)
                return@thread
            }
            // Success: confirm and dismiss the notification.
            postToast(appCtx, "Claimed — open Torn vault to send")
            // Both values are required because cancel matches the notification by tag and id
            // together.
            if (notifTag != null && notifId != -1) {
                dismissNotification(appCtx, notifTag, notifId)
            }
        }
    }

    private fun postToast(context: Context, msg: String) {
        // Toasts must be shown from the main looper, and this is called from the worker thread.
        Handler(context.mainLooper).post {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    private fun dismissNotification(context: Context, tag: String, id: Int) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(tag, id)
    }

    private fun postJson(url: String, body: String): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 10_000
        }
        // The connection is released on every path, including a failed write or read.
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // A response body that cannot be read is treated as empty.
            val respBody = try {
                // 2xx and 3xx responses are read from inputStream, others from errorStream, which
                // may be null and then gives "".
                val stream = if (code in 200..399) conn.inputStream else conn.errorStream
                stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            } catch (e: IOException) {
                ""
            }
            return code to respBody
        } finally {
            conn.disconnect()
        }
    }
}
