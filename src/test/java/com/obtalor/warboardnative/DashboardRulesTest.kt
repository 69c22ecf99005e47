/*
 * Checks two chain rules. The first is the milestone ladder at its low end and at its 100000 cap.
 * The second is DashboardViewModel.updateChain, run against a queue of four canned faction
 * answers, one consumed per call.
 */
package com.obtalor.warboardnative

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chain rules the Status tab rests on. */
@RunWith(RobolectricTestRunner::class)
class DashboardRulesTest {
    @get:Rule val app = IsolatedApp()

    @Test
    fun nextChainMilestoneIsTheNextRungAboveAndStopsAt100000() {
        assertEquals(10, nextChainMilestone(0))
        assertEquals(25, nextChainMilestone(10))
        assertEquals(100000, nextChainMilestone(99999))
        assertEquals(100000, nextChainMilestone(250000))
    }

    @Test
    fun updateChainMergesDeadlinesAndZeroesOnFailure() = runBlocking {
        fun chain(n: Int, timeout: Int, at: Int) =
            json("""{"chain":{"current":$n,"timeout":$timeout,"cooldown":0,"serverTimestamp":$at}}""")
        // Each call pops one answer in order: two reads with count 5 at different server
        // timestamps, one with count 6 and timeout 300, and then an empty 500.
        val answers = ArrayDeque(listOf(chain(5, 100, 1000), chain(5, 100, 1010), chain(6, 300, 1020), json("", 500)))
        val torn = app.server("GET /faction/" to { answers.removeFirst() })
        System.setProperty("warboard.tornBase", torn.url("/").toString().trimEnd('/'))
        val vm = app.viewModel(DashboardViewModel::class.java)

        vm.updateChain("k")
        // 1_100_000 is (1000 + 100) × 1000: serverTimestamp plus timeout, in milliseconds, so the
        // deadline does not come from the device clock.
        assertEquals(1_100_000L, vm.chainTimeoutDeadlineMs.value)
        vm.updateChain("k") // same count: the earlier deadline stays
        assertEquals(1_100_000L, vm.chainTimeoutDeadlineMs.value)
        vm.updateChain("k") // new count: the fresh one
        // The count moved from 5 to 6, so the deadline becomes (1020 + 300) × 1000 = 1_320_000.
        assertEquals(1_320_000L, vm.chainTimeoutDeadlineMs.value)
        // Count 6 is below the first rung, so the next milestone is 10, the same as
        // nextChainMilestone(0).
        assertEquals(10, vm.chainNextMilestone.value)
        vm.updateChain("k") // failed fetch
        assertEquals(0, vm.chainCurrent.value)
        assertEquals(0L, vm.chainTimeoutDeadlineMs.value)
    }
}
