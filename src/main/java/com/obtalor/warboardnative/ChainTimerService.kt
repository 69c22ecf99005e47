package com.obtalor.warboardnative

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The chain timer pin: a foreground service whose ongoing notification shows the faction chain count
 * and the time until the chain breaks. The chain is read from Torn with the saved key every
 * [FETCH_MS]; the countdown is redrawn every second in between.
 */
class ChainTimerService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Chain timer", NotificationManager.IMPORTANCE_LOW)
        )
        ServiceCompat.startForeground(
            this, NOTIF_ID, build("Chain timer", "Loading…"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        if (job == null) job = scope.launch { run(nm) }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    // ── Refresh loop ─────────────────────────────────────────────────────────

    private suspend fun run(nm: NotificationManager) {
        var count = 0
        // Epoch-ms when the chain breaks; 0 means no chain running.
        var deadlineMs = 0L
        var fetchedAt = 0L
        while (true) {
            if (System.currentTimeMillis() - fetchedAt >= FETCH_MS) {
                fetchedAt = System.currentTimeMillis()
                val (apiKey, _) = Prefs.snapshot(this)
                val chain = if (apiKey.isBlank()) null else TornApi.fetchFactionChain(apiKey)
                // A failed fetch keeps the last values on screen.
                if (chain != null) {
                    // Torn's timeout is seconds remaining, anchored to its own clock when given.
                    val serverNowMs = if (chain.serverTimestamp > 0L) chain.serverTimestamp * 1000L
                        else System.currentTimeMillis()
                    count = chain.current
                    deadlineMs = if (chain.timeout > 0L) serverNowMs + chain.timeout * 1000L else 0L
                }
            }
            val left = ((deadlineMs - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
            val text = if (deadlineMs == 0L) "No chain running"
                else "Breaks in %d:%02d".format(left / 60, left % 60)
            nm.notify(NOTIF_ID, build("Chain $count", text))
            delay(1_000)
        }
    }

    private fun build(title: String, text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    companion object {
        const val CHANNEL_ID = "chain_timer"
        const val NOTIF_ID = 4201
        private const val FETCH_MS = 30_000L

        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, ChainTimerService::class.java))

        fun stop(context: Context) {
            context.stopService(Intent(context, ChainTimerService::class.java))
        }
    }
}
