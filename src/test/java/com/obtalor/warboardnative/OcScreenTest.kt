/*
 * Drives the Faction tab through a mock backend that open() sets up. It runs first as a member
 * filing vault requests, then as a Banker working the request queue and viewing member bars. The
 * routes share mutable state with the tests. posts records every submitted request body, queue is
 * the JSON the list route returns until a cancel empties it, and claims counts claim attempts so
 * that only the first one succeeds.
 */
package com.obtalor.warboardnative

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J8: the Faction tab's vault request form, the admin queue (Send / Cancel) and the member bars. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's height: the snackbar must not cover the queue
class OcScreenTest {
    /**
     * Outer rule, so its setup comes before the compose rule launches MainActivity.
     */
    @get:Rule(order = 0)
    val app = IsolatedApp()
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: MockWebServer
    private val posts = mutableListOf<String>()
    /**
     * One pending request for 2000000 from requester 300. The DELETE route replaces it with an
     * empty list.
     */
    private var queue = """[{"id":"r1","requesterId":"300","requesterName":"Alice","amount":2000000,"target":"both","createdAt":0}]"""
    private var claims = 0

    /** Signs in with [position] and opens the Faction tab. */
    private fun open(position: String) {
        server = app.server(
            "POST /api/auth/native" to { json("""{"jwt":"tok","player":{"id":"100002","name":"Bob","position":"$position"},"faction":{"id":"9","name":"Us"}}""") },
            "GET /api/warboard/settings/broadcast-roles" to { json("""{"roles":["banker"]}""") },
            "GET /api/oc/vault-balance" to { json("""{"balance":1500000}""") },
            "GET /api/oc/vault-requests" to { json(queue) },
            "POST /api/oc/vault-request/r1/claim" to { if (++claims == 1) json("{}") else json("""{"error":"Already claimed by X"}""", 409) },
            "DELETE /api/oc/vault-request/r1" to { queue = "[]"; json("{}") },
            "POST /api/oc/vault-request" to { posts += it.body.readUtf8(); json("""{"id":"r2"}""", if (posts.size == 1) 200 else 400) },
            "GET /api/faction/bars" to { json("""{"memberBars":{"300":{"name":"Carol","bars":{"energy":{"current":50,"maximum":150},"nerve":{"current":20,"maximum":60},"happy":{"current":4000,"maximum":5025}},"updatedAt":${System.currentTimeMillis()}}}}""") },
        )
        rule.signInAndOpen(server, "Faction")
        // A balance of 1500000 shown as $1.50M confirms that the tab has loaded.
        rule.awaitText("Vault: $1.50M")
    }

    @Test
    fun memberRequestsFromTheVault() {
        open("Member")
        rule.onNodeWithText("Request").performClick()
        rule.settle(500)
        // Clicking Request with an empty field must send nothing.
        assertTrue("empty amount ignored", posts.isEmpty())
        rule.settle(1000)
        // A plain member gets no Members tab.
        assertTrue("no Members tab", rule.onAllNodes(hasText("Members")).fetchSemanticsNodes().isEmpty())

        rule.onNode(hasSetTextAction()).performTextInput("1500000")
        rule.onNodeWithText("Request").performClick()
        rule.awaitText("Requested $1.50M")
        assertTrue(posts[0], posts[0].contains("\"amount\":1500000") && posts[0].contains("\"target\":\"both\""))

        rule.onNode(hasSetTextAction()).performTextInput("9")
        rule.onNodeWithText("Request").performClick()
        // The second post is answered with 400, which the screen reports as a possible balance
        // overrun.
        rule.awaitText("Couldn't submit request — amount may exceed your vault balance")
    }

    @Test
    fun adminSendsCancelsAndSeesMemberBars() {
        open("Banker")
        rule.awaitText("Alice")
        rule.onNodeWithText("Alice").performClick()
        // Tapping the requester opens a profile page for requester id 300.
        assertEquals("https://www.obtalor.com/profiles.php?XID=300", shadowOf(rule.activity).nextStartedActivity.dataString)
        rule.onNodeWithText("Send").performClick()
        // Send claims r1, which succeeds on the first try, copies the raw amount to the clipboard,
        // and opens the faction controls page.
        rule.awaitText("Amount $2.00M copied — paste into Give form")
        val clip = appContext.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals("2000000", clip)
        assertEquals("https://www.obtalor.com/factions.php?step=your#/tab=controls",
            shadowOf(rule.activity).nextStartedActivity.dataString)

        rule.onNodeWithText("Send").performClick()
        // The second claim gets 409, and the claimer's name from the error appears in the message.
        rule.awaitText("Already being fulfilled by X")
        rule.onNodeWithText("Cancel").performClick()
        // Cancel sends DELETE, which empties queue, so the reloaded list shows no requests.
        rule.awaitText("No pending vault requests.")

        rule.onNodeWithText("Members").performClick()
        rule.awaitText("Carol")
        // Carol's bars from the bars route appear as current/maximum pairs next to their
        // single-letter labels.
        listOf("E", "N", "H", "50/150", "20/60", "4000/5025").forEach { rule.onNodeWithText(it).assertExists() }
    }
}
