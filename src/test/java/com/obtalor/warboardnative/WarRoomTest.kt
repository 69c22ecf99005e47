/*
 * Tests the War tab against one stub backend that serves a single war with one enemy target, 201.
 * `open` builds the server, signs in and waits for the war header. The wars route builds its JSON
 * from a lambda on each request, and it reads `calls`, which the generic POST route fills in once
 * a call is posted. Because of that, the next wars fetch shows the target as called by Bob.
 * `posts` records every other POST as "path body". The active-war test calls a target, sends a
 * shout and loads a scout report; the ended-war test checks that Call posts nothing and that the
 * report can be closed.
 */
package com.obtalor.warboardnative

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Collections

/** J6: the War tab against a backend: war card, calls, shout, scout report, the ended war's report. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class WarRoomTest {
    @get:Rule(order = 0)
    val app = IsolatedApp()
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: MockWebServer
    /**
     * Holds each generic POST as its path, a space and its body.
     */
    private val posts = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Volatile because a server thread writes it and later requests, on other server threads, read
     * it.
     */
    @Volatile private var calls = "{}"

    /** Signs in, serves war [id] and opens the War tab. */
    private fun open(id: String, ended: Boolean) {
        // A lambda, so each GET reads the current `calls` and returns new JSON.
        val war = { """{"wars":[{"warId":"$id","enemyFactionId":"77","enemyFactionName":"Enemy","warEnded":$ended,
            "warScores":{"myScore":120,"enemyScore":80},"calls":$calls,
            "enemyStatuses":{"201":{"name":"Target A","level":50,"status":"Okay","activity":"online"}}}]}""" }
        // Both specific routes come before the catch-all "POST /api/", because the first matching
        // route wins.
        server = app.server(
            "POST /api/auth/native" to { json("""{"jwt":"tok","player":{"id":"100002","name":"Bob","position":"Member"},"faction":{"id":"9","name":"Us"}}""") },
            "GET /api/factions/9/wars" to { json(war()) },
            "GET /api/poll" to { json("""{"enemyFactionName":"Enemy","warScores":{"myScore":120,"enemyScore":80}}""") },
            "GET /api/wars/$id/post-war-report" to { json("""{"summary":"We won"}""") },
            "POST /api/wars/$id/report" to { json("""{"winProbability":73}""") },
            "POST /api/" to { r ->
                posts += "${r.path} ${r.body.readUtf8()}"
                // Any POST whose path contains /call marks target 201 as called by Bob.
                if ("/call" in r.path!!) calls = """{"201":{"calledBy":{"name":"Bob","id":"100002"}}}"""
                json("{}")
            },
        )
        rule.signInAndOpen(server, "War")
        // The header combines the own faction name "Us" from sign-in with the enemy name.
        rule.awaitText("Us vs Enemy")
    }

    @Test
    fun activeWarCallShoutAndScout() {
        open("w1", ended = false)
        rule.awaitText("120 – 80")
        // The target's name, with its level in brackets.
        rule.awaitText("Target A [50]")
        rule.onNodeWithText("Call").performClick()
        rule.awaitText("Called by Bob")
        // The call POST must go to this war's call path and carry action "call".
        assertTrue(posts.any { it.startsWith("/api/wars/w1/call") && "\"action\":\"call\"" in it })

        // The first text input is the shout box.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Go go go")
        rule.onNodeWithText("Shout").performClick()
        rule.awaitText("Shout sent")

        // Load posts to the scout-report route, and its winProbability of 73 is shown as a
        // percentage.
        rule.onNodeWithText("Load").performClick()
        rule.awaitText("Win probability 73%")
    }

    @Test
    fun endedWarIsInertAndShowsThePostWarReport() {
        open("w2", ended = true)
        rule.awaitText("ENDED")
        // Each field of the post-war report appears as "key: value".
        rule.awaitText("summary: We won")
        // Call is tapped anyway; the check below shows that no call was posted.
        rule.onNodeWithText("Call").performClick()
        rule.onNodeWithText("Close").performClick()
        // Gives time for any request from the Call tap to reach the server before `posts` is
        // checked.
        rule.settle(500)
        assertTrue(rule.onAllNodes(hasText("summary: We won")).fetchSemanticsNodes().isEmpty())
        assertTrue(posts.none { "/call" in it })
    }
}
