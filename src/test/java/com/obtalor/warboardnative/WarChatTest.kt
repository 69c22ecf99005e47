/*
 * Signs in as a Leader, opens the War tab and goes through war chat. It shows the history from the
 * chat endpoint, sends a message, long-presses a message to delete it after confirming, and
 * finally receives a live message from the event stream. The stream route blocks on a latch, so no
 * live event can arrive until the test releases it at the end. The thread-safe lists `msgs` and
 * `deleted` let route handlers on server threads change what the next history fetch returns and
 * record which ids were deleted. The @Config qualifier gives a 400 by 1600 dp screen.
 */
package com.obtalor.warboardnative

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** J7: war chat history, send, admin delete after confirming, and a live message from the stream. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class WarChatTest {
    @get:Rule(order = 0)
    val app = IsolatedApp()
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun historySendDeleteAndLiveMessage() {
        // Serves the history; the POST route appends m2, so "new msg" can only appear through a
        // later fetch.
        val msgs = Collections.synchronizedList(mutableListOf("""{"id":"m1","text":"hello","playerName":"Ann"}"""))
        // Holds the message ids taken from the last path segment of each DELETE request.
        val deleted = Collections.synchronizedList(mutableListOf<String>())
        // The stream answers only once released, so it is offline while sending.
        val release = CountDownLatch(1)
        // The DELETE key ends in "/", so it matches any message id under the war.
        val server = app.server(
            "POST /api/auth/native" to { json("""{"jwt":"tok","player":{"id":"100002","name":"Bob","position":"Leader"},"faction":{"id":"9","name":"Us"}}""") },
            "GET /api/factions/9/wars" to { json("""{"wars":[{"warId":"w3","enemyFactionId":"77","enemyStatuses":{}}]}""") },
            "GET /api/warboard/war-chat/w3" to { json("""{"messages":[${msgs.joinToString(",")}]}""") },
            "POST /api/warboard/war-chat/w3" to { msgs += """{"id":"m2","text":"new msg","playerName":"Bob"}"""; json("{}") },
            "DELETE /api/warboard/war-chat/w3/" to { r -> deleted += r.path!!.substringAfterLast('/'); json("{}") },
            "GET /api/stream" to {
                // Blocks this server thread for up to 20 s, then returns the event anyway.
                release.await(20, TimeUnit.SECONDS)
                // One server-sent event: a data line followed by a blank line.
                MockResponse().setHeader("Content-Type", "text/event-stream")
                    .setBody("data: {\"type\":\"chat_message\",\"id\":\"m3\",\"text\":\"live one\"}\n\n")
            },
        )
        // The Leader position in the sign-in response is what the delete step relies on.
        rule.signInAndOpen(server, "War")
        rule.awaitText("hello")

        // The second text input is the chat box.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("new msg")
        rule.onNodeWithText("Send").performClick()
        rule.awaitText("new msg")

        rule.onNodeWithText("hello").performTouchInput { longClick() }
        rule.awaitText("Delete message?")
        rule.onNodeWithText("Delete").performClick()
        rule.settle(1000)
        // Exactly one delete, for m1, and only after the dialog was confirmed.
        assertEquals(listOf("m1"), deleted)
        assertEquals(0, rule.onAllNodes(hasText("hello")).fetchSemanticsNodes().size)

        // Releasing the latch lets the stream answer, so the m3 event reaches the chat.
        release.countDown()
        rule.awaitText("live one")
    }
}
