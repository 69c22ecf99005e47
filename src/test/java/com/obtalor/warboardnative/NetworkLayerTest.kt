/*
 * Exercises the network parsers and outcome mappings directly, each against a MockWebServer that
 * answers in a fixed order. The tests cover auth, wars, dashboard, vault requests, claims, the
 * realtime stream and the poll endpoint. The tests that go through call() share its
 * queue-and-shutdown pattern, while the stream test and most of the poll test manage their own
 * server.
 */
package com.obtalor.warboardnative

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/** The network layer's parsers and outcome mappings, against a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {
    /** A server answering every request with the next of [answers]. */
    private fun serverOf(vararg answers: MockResponse) =
        ArrayDeque(answers.toList()).let { q -> mockServer("/" to { q.removeFirst() }) }

    /**
     * Runs block against a server that replays answers in order, and shuts the server down even if
     * block throws. block should make one request per answer, because an extra request finds the
     * queue empty.
     */
    private fun <T> call(vararg answers: MockResponse, block: suspend (String) -> T): T {
        val server = serverOf(*answers)
        return try { runBlocking { block(server.url("/").toString()) } } finally { server.shutdown() }
    }

    @Test
    fun authenticateOutcomeMapsStatusAndBody() {
        val ok = """{"jwt":"tok","player":{"id":"7","name":"Bob","position":"Leader"},"faction":{"id":"9","name":"Us"}}"""
        // Six answers for six sequential calls: a full login, one without a jwt, one with only a
        // jwt, then 401, 403 and a 500 with a plain-text body.
        val outcomes = call(
            json(ok), json("""{"player":{"id":"7"},"faction":{"id":"9"}}"""), json("""{"jwt":"tok"}"""),
            json("{}", 401), json("{}", 403), json("boom", 500),
        ) { base -> List(6) { WarboardApi.authenticateOutcome(base, "key") } }
        assertEquals(WarboardApi.AuthOutcome.Success(AuthResult("tok", "7", "Bob", "9", "Us", "Leader")), outcomes[0])
        // Both partial bodies map to the same Network message instead of Success.
        assertEquals(WarboardApi.AuthOutcome.Network("Malformed login response"), outcomes[1])
        assertEquals(WarboardApi.AuthOutcome.Network("Malformed login response"), outcomes[2])
        assertTrue(outcomes[3] is WarboardApi.AuthOutcome.BadKey)
        assertTrue(outcomes[4] is WarboardApi.AuthOutcome.Denied)
        // The raw text of the 500's body becomes the Network message.
        assertEquals(WarboardApi.AuthOutcome.Network("boom"), outcomes[5])
        // Nothing is expected to listen on loopback port 1, so the failed connect yields a Network
        // outcome whose message starts with Unreachable.
        val down = runBlocking { WarboardApi.authenticateOutcome("http://127.0.0.1:1", "key") }
        assertTrue((down as WarboardApi.AuthOutcome.Network).message.startsWith("Unreachable"))
    }

    @Test
    fun fetchWarsParsesDeadlinesReleaseTimesEndedAndCalls() {
        val war = """{"warId":"w1","enemyFactionId":"5","warScores":{"myScore":10,"enemyScore":4},
            "chainData":{"current":12,"timeout":60,"cooldown":0},
            "enemyStatuses":{"1":{"name":"A","status":"Hospital","until":30,"activity":"online"},"2":{"status":"Okay"}},
            "calls":{"1":{"calledBy":{"id":"7","name":"Bob"},"isDeal":true}}"""
        val before = System.currentTimeMillis()
        // The first fetch returns three wars, with warEnded as the string "true", the boolean
        // true, and absent. The second fetch gets a 500, and the count of three shows that it adds
        // no wars.
        val wars = call(json("""{"wars":[$war,"warEnded":"true"},$war,"warEnded":true},$war}]}"""), json("", 500)) { base ->
            WarboardApi.fetchWars(base, "9", "t") + WarboardApi.fetchWars(base, "9", "t")
        }
        val after = System.currentTimeMillis()
        assertEquals(listOf(true, true, false), wars.map { it.warEnded })
        val w = wars[0]
        assertEquals(12, w.chainCurrent)
        // Relative timeout and until values are added to the device clock, so a 60 s timeout must
        // land between before + 60000 and after + 60000.
        assertTrue(w.chainTimeoutDeadlineMs in before + 60_000..after + 60_000)
        // A cooldown of 0 gives a deadline of 0, not the current time.
        assertEquals(0L, w.chainCooldownDeadlineMs)
        val (a, b) = w.targets
        assertTrue(a.releaseAtMs in before + 30_000..after + 30_000)
        assertEquals(Triple("Bob", "7", true), Triple(a.calledByName, a.calledById, a.isDeal))
        // Target 2 has no until, no name, no activity and no call entry. Its release is 0, its
        // name falls back to # plus its id, its activity falls back to offline, and it has no
        // caller.
        assertEquals(0L, b.releaseAtMs)
        assertEquals(listOf("#2", "offline"), listOf(b.name, b.activity))
        assertNull(b.calledByName)
    }

    @Test
    fun fetchDashboardReadsErrorsCountdownAndTravel() {
        fun user(dest: String) = json("""{"name":"Bob","player_id":7,"server_time":940,
            "status":{"state":"Hospital","description":"In hospital","until":1000},
            "energy":{"current":50,"maximum":150,"ticktime":30},"cooldowns":{"drug":120},
            "travel":{"destination":"$dest","time_left":100}}""")
        // Three answers for three calls: an error envelope, then two user snapshots that differ
        // only in travel destination.
        val snaps = call(json("""{"error":{"code":2,"error":"Incorrect key"}}"""), user("Mexico"), user("Torn")) { base ->
            System.setProperty("warboard.tornBase", base.trimEnd('/'))
            // The !! asserts that even the error answer yields a snapshot, with the message
            // carried in error.
            List(3) { TornApi.fetchDashboard("k")!! }
        }
        assertEquals("Incorrect key", snaps[0].error)
        val abroad = snaps[1]
        assertNull(abroad.error)
        // until 1000 minus server_time 940 gives 60 seconds, so the countdown is measured against
        // the server's time.
        assertEquals(60L, abroad.statusSecondsLeft)
        assertEquals(BarState(50, 150, 0, 30, 0), abroad.energy)
        assertEquals(120L, abroad.drugSeconds)
        assertEquals("Mexico" to 100L, abroad.travelDestination to abroad.travelSecondsLeft)
        // The destination used in the third snapshot gives null and 0, even though time_left is
        // 100.
        assertEquals(null to 0L, snaps[2].travelDestination to snaps[2].travelSecondsLeft)
    }

    @Test
    fun vaultRequestsInBothShapesAndClaimOutcomes() {
        val req = """{"id":"r1","requesterId":"7","requesterName":"Bob","amount":1500000,"createdAt":5}"""
        // The same request is served once as a bare array and once wrapped in requests, and both
        // must parse to the same list.
        val lists = call(json("[$req]"), json("""{"requests":[$req]}""")) { base ->
            List(2) { WarboardOcApi.fetchVaultRequests(base, "k") }
        }
        // The JSON carries no target, so the parsed request takes "both".
        val expected = listOf(VaultRequest("r1", "7", "Bob", 1_500_000L, "both", 5L))
        assertEquals(listOf(expected, expected), lists)
        // The 409's error text must reduce to just the name, Ann. Any other failure becomes Error
        // carrying the HTTP status.
        val claims = call(json("{}"), json("""{"error":"Already claimed by Ann"}""", 409), json("{}", 500)) { base ->
            List(3) { WarboardOcApi.claimVaultRequest(base, "k", "r1") }
        }
        assertEquals(listOf(ClaimResult.Ok, ClaimResult.Conflict("Ann"), ClaimResult.Error("HTTP 500")), claims)
    }

    @Test
    fun realtimeStreamReopensAfterACloseAndKeepsTheStreamThatReplacedAFailedOne() {
        // War "done" ends its stream at once; any other war's stream stays open.
        val server = mockServer("GET /api/stream" to { r ->
            val sse = MockResponse().setHeader("Content-Type", "text/event-stream")
            // The done stream ends after one comment. Every other stream sends 8000 bytes at 8
            // bytes per second, about 1000 s, so it stays open through each step.
            if (r.requestUrl!!.queryParameter("warId") == "done") sse.setBody(": bye\n\n")
            else sse.setBody(": open\n\n".repeat(1000)).throttleBody(8, 1, TimeUnit.SECONDS)
        })
        val base = server.url("/").toString()
        // Waits up to 3 s for the server to reach the given request count, then 300 ms more so
        // that any extra connection would show up in the count.
        fun settle(requests: Int) {
            val end = System.currentTimeMillis() + 3000
            while (server.requestCount < requests && System.currentTimeMillis() < end) Thread.sleep(20)
            Thread.sleep(300)
        }
        try {
            RealtimeStream.connect(base, "t", "done")
            settle(1)
            RealtimeStream.connect(base, "t", "done") // closed normally: opens again
            settle(2)
            // Two requests show that connecting again to a war whose stream had ended opened a
            // fresh stream.
            assertEquals(2, server.requestCount)
            repeat(5) { i ->
                RealtimeStream.connect(base, "t", "old$i")
                // After i rounds the server has seen 2 + 2i requests. The old stream makes that 3
                // + 2i and the new one 4 + 2i; round 0 expects 3, then 4.
                settle(3 + 2 * i)
                RealtimeStream.connect(base, "t", "new$i") // the old stream fails once cancelled
                settle(4 + 2 * i)
                // This is the same war while its stream is still open, so the count must stay at 4
                // + 2i.
                RealtimeStream.connect(base, "t", "new$i") // still open: no second stream
                Thread.sleep(300)
                assertEquals(4 + 2 * i, server.requestCount)
            }
        } finally {
            // Runs in finally, so a failed assertion still closes the open throttled stream before
            // the server shuts down.
            RealtimeStream.disconnect()
            server.shutdown()
        }
    }

    @Test
    fun fetchPollFillsScoresPhasesAndChain() {
        val server = mockServer("GET /api/poll" to {
            json("""{"enemyFactionName":"Them","warScores":{"myScore":300,"enemyScore":200},
                "warEta":{"hoursRemaining":"2.5","etaTimestamp":99,"preWarPhase":"true","currentTarget":900},
                "warTarget":{"value":1000},"warEnded":false,"ourFactionOnline":{"count":8},
                "chainData":{"current":40,"cooldown":0,"timeout":120}}""")
        })
        val poll = runBlocking { fetchPoll(server.url("/").toString(), "w1", "t") }
        server.shutdown()
        // The strings "2.5" and "true" in warEta must parse to 2.5 and true, and the chain's
        // cooldown 0 and timeout 120 come through as 0L and 120L.
        assertEquals(WarPoll("Them", 300, 200, 1000, 2.5, 99L, true, false, false, 8, 40, 0L, 120L), poll)
        // A 500 makes fetchPoll return null instead of throwing.
        assertNull(call(json("", 500)) { base -> fetchPoll(base, "w1", "t") })
    }
}
