/*
 * Drives the launch-time auth gate against one mock auth endpoint whose HTTP status lives in a
 * local variable that the steps change. It checks that answers of 401, 403 and 500 each show their
 * own screen, and that Retry after a switch to 200 reaches the Faction view.
 */
package com.obtalor.warboardnative

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A backend auth answer the app accepts; id "100001" is the owner, "Leader" an admin. */
fun authBody(id: String = "100002", position: String = "Member") =
    """{"jwt":"tok","player":{"id":"$id","name":"Bob","position":"$position"},"faction":{"id":"9","name":"Us"}}"""

// ── J2: the auth gate ────────────────────────────────────────────────────────

@RunWith(RobolectricTestRunner::class)
class AuthGateTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the order-1 rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val app = IsolatedApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun eachOutcomeAndRetry() {
        var code = 401
        // The handler reads code on every request, so each reassignment below changes the next
        // answer. Only 200 gets a full auth body; any other status gets an empty object.
        val server = app.server("POST /api/auth/native" to { json(if (code == 200) authBody() else "{}", code) })
        val url = server.url("/").toString()
        System.setProperty("warboard.tornBase", url)
        rule.awaitText("Torn API key")
        saveSettings("k1", url)
        rule.awaitText("Couldn't Authenticate")
        // A rejected key leads to Settings, where another key re-checks.
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.awaitText("Torn API key")
        code = 403
        saveSettings("k2", url)
        rule.awaitText("Access Denied")
        code = 500
        saveSettings("k3", url)
        rule.awaitText("Network Error")
        // No new key is saved here. Retry by itself must run the check again, and this time it
        // gets 200.
        code = 200
        rule.onNodeWithText("Retry").performClick()
        rule.awaitText("Faction")
    }
}
