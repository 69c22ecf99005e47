/*
 * Checks the push path under Robolectric. A data message sent to a fresh WarboardMessagingService
 * must post an alert whose tap and Claim intents carry the right extras. A new token must reach
 * the backend, firing Claim must post the claim, toast and dismiss or keep the alert, and the
 * chain timer service must show and then remove an ongoing notification. Some results arrive after
 * the triggering call returns, so assertions wait with until, which advances real time and the
 * main looper together.
 */
package com.obtalor.warboardnative

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// ── J10–J12: push notifications, the claim action, the chain timer pin ──────

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule val app = IsolatedApp()
    /**
     * nm and posted are getters, so every access reads the notification manager's current state.
     */
    private val nm get() = appContext.getSystemService(NotificationManager::class.java)
    private val posted get() = shadowOf(nm).allNotifications

    /** Real time for worker threads and the main looper, until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        // Allows 8 seconds of wall time; after that, check fails with timed out.
        val end = System.currentTimeMillis() + 8000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            // Idling the main looper lets work posted to the main thread run while the loop waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * Each call builds and creates a new service instance.
     */
    private fun service() = Robolectric.buildService(WarboardMessagingService::class.java).create().get()

    private fun push(vararg data: Pair<String, String>) = service().onMessageReceived(RemoteMessage(mapOf(*data)))

    @Test fun vaultRequestPostsClaimActionAndOpensFactionTab() {
        push("type" to "vault_request", "requestId" to "r1", "title" to "Vault request")
        // single() fails unless exactly one notification was posted.
        val n = posted.single()
        assertEquals("warboard_alerts", n.channelId)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // The tap intent targets MainActivity with deep_link_tab "oc", so it opens the Faction
        // tab.
        assertEquals("oc", open.getStringExtra("deep_link_tab"))
        val claim = n.actions.single()
        assertEquals("Claim", claim.title)
        assertEquals("r1", shadowOf(claim.actionIntent).savedIntent.getStringExtra("request_id"))
    }

    @Test fun newTokenReachesBackend() {
        val server = app.server("POST /api/fcm/subscribe" to { json("{}") })
        saveSettings("key1", server.url("/").toString())
        service().onNewToken("tok-123")
        // takeRequest blocks for up to 8 s, so the upload may finish after onNewToken returns.
        val body = server.takeRequest(8, TimeUnit.SECONDS)!!.body.readUtf8()
        assertTrue(body, body.contains("\"token\":\"tok-123\"") && body.contains("\"key\":\"key1\""))
    }

    @Test fun claimPostsToastsAndDismissesOr409Keeps() {
        val server = app.server(
            "POST /api/oc/vault-request/r1/claim" to { json("{}") },
            "POST /api/oc/vault-request/r2/claim" to { json("{}", 409) },
        )
        saveSettings("key1", server.url("/").toString())
        push("type" to "vault_request", "requestId" to "r1")
        // Fires the Claim PendingIntent the way a tap on the action would.
        posted.single().actions.single().actionIntent.send()
        // A successful claim requires both the toast and the dismissed alert.
        until { ShadowToast.getTextOfLatestToast() == "Claimed — open Torn vault to send" && posted.isEmpty() }
        assertTrue(server.takeRequest().body.readUtf8().contains("\"key\":\"key1\""))

        push("type" to "vault_request", "requestId" to "r2")
        posted.single().actions.single().actionIntent.send()
        until { ShadowToast.getTextOfLatestToast() == "Already being fulfilled" }
        // On a 409 the alert stays, so exactly one is still posted.
        assertEquals(1, posted.size)
    }

    @Test fun chainTimerShowsOngoingChainAndStopRemovesIt() {
        val torn = app.server("GET /faction/" to { json("""{"chain":{"current":42,"timeout":125,"cooldown":0}}""") })
        System.setProperty("warboard.tornBase", torn.url("/").toString().trimEnd('/'))
        saveSettings("key1", torn.url("/").toString())
        val app = appContext as Application
        ChainTimerService.start(app)
        // Robolectric does not start services by itself, so the intent queued by start() is handed
        // to a service built by hand.
        val svc = Robolectric.buildService(ChainTimerService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val shown = { shadowOf(nm).getNotification(ChainTimerService.NOTIF_ID) }
        until { shadowOf(shown()).contentTitle == "Chain 42" }
        // A 125 s timeout formats as 2:05, so the text starts with 2:0.
        assertTrue(shadowOf(shown()).contentText.startsWith("Breaks in 2:0"))
        assertTrue(shown().flags and Notification.FLAG_ONGOING_EVENT != 0)

        ChainTimerService.stop(app)
        // Under Robolectric, stop() only records a stop request, so the service is destroyed by
        // hand before checking that the notification is gone.
        assertEquals(ChainTimerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        svc.destroy()
        assertNull(shown())
    }
}
