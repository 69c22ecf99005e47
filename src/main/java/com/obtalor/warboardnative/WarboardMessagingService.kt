package com.obtalor.warboardnative

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Receives FCM messages from the warboard backend and surfaces
 * them as Android notifications:
 *
 *   - Vault request → notification with a "Claim" action handled by
 *     [VaultClaimReceiver].
 *   - OC ready / OC complete and vault requests → notification that
 *     deep-links to the OC tab.
 *   - Anything else → notification that deep-links to the dashboard.
 *
 * Messages whose type the user disabled in [PushPrefs] are dropped.
 */
class WarboardMessagingService : FirebaseMessagingService() {

  override fun onNewToken(token: String) {
    super.onNewToken(token)
    // Only a prefix of the token is logged, so full tokens stay out of logcat.
    Log.i(TAG, "FCM token rotated: ${token.take(16)}…")
    registerToken(applicationContext, token)
  }

  override fun onMessageReceived(message: RemoteMessage) {
    super.onMessageReceived(message)
    val data = message.data
    // Prefer the `notification` block if present, otherwise fall back
    // to the data payload.
    val title = message.notification?.title ?: data["title"] ?: "Warboard"
    val body  = message.notification?.body  ?: data["body"]  ?: ""
    val type  = data["type"]   ?: ""
    // An explicit tag wins; otherwise the type, and "warboard" when the type is blank, so every
    // message still gets a non-empty tag.
    val tag   = data["tag"]    ?: type.ifBlank { "warboard" }
    val requestId = data["requestId"]

    // Honour the per-category opt-outs the user toggled in Settings.
    val allowed = runBlocking {
      PushPrefs.isEnabled(applicationContext, type)
    }
    if (!allowed) {
      Log.i(TAG, "Suppressing $type — local pref disabled")
      return
    }

    showNotification(title, body, tag, type, requestId)
  }

  private fun showNotification(
    title: String, body: String, tag: String,
    type: String, requestId: String?,
  ) {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    ensureChannel(nm)

    // One notification slot per type: a newer message of the same type and tag replaces the
    // previous one rather than stacking. The same number is the request code, so each type keeps
    // its own PendingIntent.
    val id = type.hashCode()
    // Tap routes into the app at the right tab based on notification type.
    val tab = when (type) {
      "vault_request", "oc_completed", "oc_ready_to_spawn" -> "oc"
      else -> "dashboard"
    }
    val openIntent = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra("deep_link_tab", tab)
    }
    val openPi = PendingIntent.getActivity(
      this, id, openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val builder = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_launcher_foreground)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setContentIntent(openPi)

    // Vault claim action — handled by VaultClaimReceiver.
    if (type == "vault_request" && !requestId.isNullOrBlank()) {
      val claimIntent = Intent(this, VaultClaimReceiver::class.java).apply {
        action = VaultClaimReceiver.ACTION
        putExtra(VaultClaimReceiver.EXTRA_REQUEST_ID, requestId)
        // Tag and id let the receiver cancel exactly this notification, since notify used the same
        // pair.
        putExtra(VaultClaimReceiver.EXTRA_NOTIF_TAG, tag)
        putExtra(VaultClaimReceiver.EXTRA_NOTIF_ID, id)
      }
      // Keyed by requestId so different vault requests keep distinct claim PendingIntents;
      // FLAG_UPDATE_CURRENT refreshes extras when the same request arrives again.
      val claimPi = PendingIntent.getBroadcast(
        this, requestId.hashCode(), claimIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      builder.addAction(
        NotificationCompat.Action.Builder(
          R.drawable.ic_launcher_foreground,
          "Claim",
          claimPi,
        ).build()
      )
    }

    nm.notify(tag, id, builder.build())
  }

  private fun ensureChannel(nm: NotificationManager) {
    // Creating a channel that already exists keeps the user's changes to it, so this check only
    // skips needless work.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return
    val ch = NotificationChannel(
      CHANNEL_ID, "Warboard alerts",
      NotificationManager.IMPORTANCE_HIGH,
    )
    ch.description = "Vault requests, OC events, war notifications"
    ch.enableVibration(true)
    nm.createNotificationChannel(ch)
  }

  companion object {
    private const val TAG = "WarboardFCM"
    const val CHANNEL_ID = "warboard_alerts"

    /**
     * Send the FCM token to the backend. Fire-and-forget on a
     * background thread.
     *
     * Reads the user's Torn API key + backend URL from [Prefs].
     * If no key is stored yet the request is skipped.
     */
    fun registerToken(context: Context, token: String) {
      // Non-daemon so the process is not torn down mid-request just because this is the only
      // thread left.
      thread(name = "fcm-register", isDaemon = false) {
        // Blocking is acceptable here because this runs on its own worker thread, not the main
        // thread.
        val (key, base) = runBlocking {
          Prefs.snapshot(context)
        }
        if (key.isBlank()) {
          Log.i(TAG, "Skipping FCM register — no Torn API key in prefs yet")
          return@thread
        }
        try {
          // Trimming the trailing slash avoids a double slash when the stored base URL ends with
          // one.
          val url = URL("${base.trimEnd('/')}/api/fcm/subscribe")
          val body = JSONObject().apply {
            put("key", key)
            put("token", token)
            put("platform", "android")
            put("appPackage", context.packageName)
          }
          val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 10_000
          }
          // The body must be fully written before responseCode, which sends the request and waits
          // for the reply.
          try {
            conn.outputStream.bufferedWriter().use { it.write(body.toString()) }
            val status = conn.responseCode
            Log.i(TAG, "FCM register POST → HTTP $status")
          } finally {
            conn.disconnect()
          }
        } catch (e: Exception) {
          Log.w(TAG, "FCM register failed: ${e.message}")
        }
      }
    }
  }
}
