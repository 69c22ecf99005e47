/*
 * Runs the app against two stub servers, one for the game API and one for the backend. The first
 * test serves an error from the user endpoint, checks that its message is shown, then swaps the
 * body and presses Refresh to check the parsed status fields. The second test collects every
 * backend POST until one POST equals the attack list and another carries the life value of 50.
 * Both tests wait on real time, because the calls run on background threads.
 */
package com.obtalor.warboardnative

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import okhttp3.mockwebserver.MockWebServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** J5 (the Status tab) and J9 (the background reports), through the app against game-API and backend servers. */
@RunWith(RobolectricTestRunner::class)
class StatusTabTest {
    @get:Rule(order = 0)
    val app = IsolatedApp()
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The sign-in response that both tests use.
     */
    private val auth =
        """{"jwt":"tok","player":{"id":"100002","name":"Bob","position":"Member"},"faction":{"id":"9","name":"Us"}}"""
    /**
     * Energy shows as 150/150, and the drug cooldown of 7200 seconds is shown as "Drug 2h 0m"; the
     * second test looks for the life value "current":50 among the posts.
     */
    private val user = """{"name":"Bob","player_id":100002,"faction":{"faction_name":"Us","position":"Member"},
        "energy":{"current":150,"maximum":150},"life":{"current":50,"maximum":100},"cooldowns":{"drug":7200}}"""

    /**
     * Stores the game-API base with its trailing slash removed.
     */
    private fun useTorn(torn: MockWebServer) =
        System.setProperty("warboard.tornBase", torn.url("/").toString().trimEnd('/'))

    @Test
    fun statusTabShowsErrorThenRefreshedSnapshot() {
        // A var, because the route lambda reads it on each request; setting it to `user` makes the
        // next fetch succeed.
        var body = """{"error":{"code":2,"error":"Incorrect key"}}"""
        val torn = app.server(
            "GET /user/" to { json(body) },
            "GET /faction/" to { json("""{"chain":{"current":12,"timeout":200,"cooldown":0}}""") },
        )
        useTorn(torn)
        val backend = app.server("POST /api/auth/native" to { json(auth) })
        saveSettings("key-bob", backend.url("/").toString())
        // The text shown is the "error" field of the error object.
        rule.awaitText("Incorrect key")

        body = user
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.awaitText("Bob")
        rule.awaitText("150/150")
        rule.awaitText("Drug 2h 0m")
        // The chain's current value of 12 appears as "Chain 12/25".
        rule.awaitText("Chain 12/25")
    }

    @Test
    fun backendReceivesBarsAndAttacks() {
        val attacks = """{"attacks":{"1":{"defender_id":7}}}"""
        // One route serves both requests: a path containing "attacks" gets the attack list, and
        // any other path gets the user profile.
        val torn = app.server("GET /user/" to { r -> json(if ("attacks" in r.path!!) attacks else user) })
        useTorn(torn)
        // Synchronized because the server thread adds to the list while the test thread reads it.
        val posted = Collections.synchronizedList(mutableListOf<String>())
        val backend = app.server(
            "POST /api/auth/native" to { json(auth) },
            "POST /api/" to { r -> posted += r.body.readUtf8(); json("{}") },
        )
        saveSettings("key-bob", backend.url("/").toString())
        val end = System.currentTimeMillis() + 20_000
        // Waits until one post exactly equals the attack JSON and another contains the life value.
        while (!(attacks in posted && posted.any { "\"current\":50" in it })) {
            check(System.currentTimeMillis() < end) { "reports not received: $posted" }
            rule.settle(100)
        }
    }
}
