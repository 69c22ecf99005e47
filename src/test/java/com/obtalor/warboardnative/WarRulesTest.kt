/*
 * Checks the War tab's rules without a compose rule. `mergeMonotonic` is fed snapshots in order,
 * and the test checks that it keeps earlier release times and earlier chain deadlines, resetting
 * them when a target vanishes or the chain count changes. A polling test drives a real
 * WarRoomViewModel against a stub backend with two wars and compares release times across two
 * polls. `computeWarTimer` is tried on four snapshots, and the next-up comparator and `formatDur`
 * are checked on fixed inputs. View models come from `app.viewModel`, so they are cleared after
 * each test and their polls stop.
 */
package com.obtalor.warboardnative

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules of the War tab: release-time and chain merges, the war timer, next-up order, durations. */
@RunWith(RobolectricTestRunner::class)
class WarRulesTest {
    @get:Rule val app = IsolatedApp()

    /**
     * A Hospital target whose only varying field is its release time, in ms.
     */
    private fun target(id: String, releaseAt: Long = 0L) =
        EnemyTarget(id, "T$id", 1, "Hospital", "", 0L, releaseAt, "offline", null, null, false)

    /**
     * A snapshot with a chain count and the chain timeout deadline, in ms.
     */
    private fun snap(vararg t: EnemyTarget, chain: Int? = null, timeout: Long = 0L) =
        WarSnapshot("w", "e", chainCurrent = chain, chainTimeoutDeadlineMs = timeout, targets = t.toList())

    @Test
    fun mergeMonotonicKeepsEarlierTimesAndPrunesVanishedTargets() {
        val vm = app.viewModel(WarRoomViewModel::class.java)
        // Seeds the merge state: target 1 at 5,000, target 2 at 9,000, and the deadline at 100,000
        // for chain 3.
        vm.mergeMonotonic(snap(target("1", 5_000), target("2", 9_000), chain = 3, timeout = 100_000))
        // Target 1 now reports 7,000 but keeps 5,000; with the chain still at 3, the deadline
        // 103,000 is dropped for 100,000. Target 2 is absent.
        val kept = vm.mergeMonotonic(snap(target("1", 7_000), chain = 3, timeout = 103_000))
        assertEquals(5_000L, kept.targets[0].releaseAtMs)
        assertEquals(100_000L, kept.chainTimeoutDeadlineMs)
        // Target 2 vanished, so its return starts afresh; a new hit count takes the fresh deadline.
        val back = vm.mergeMonotonic(snap(target("1", 7_000), target("2", 12_000), chain = 4, timeout = 110_000))
        assertEquals(listOf(5_000L, 12_000L), back.targets.map { it.releaseAtMs })
        assertEquals(110_000L, back.chainTimeoutDeadlineMs)
    }

    @Test
    fun pollsKeepTheShownWarsEarlierReleaseTimeBesideAnotherWar() {
        // Both wars have one Hospital target with the same "until" of 600.
        fun war(id: String, target: String) = """{"warId":"$id","enemyFactionId":"77","enemyStatuses":{"$target":{"status":"Hospital","until":600}}}"""
        val server = app.server(
            "POST /api/auth/native" to { json(authBody()) },
            "GET /api/factions/9/wars" to { json("""{"wars":[${war("w1", "201")},${war("war_2", "301")}]}""") },
        )
        // The game API points at /torn on this server, which has no routes for it, so those calls
        // get 404.
        System.setProperty("warboard.tornBase", server.url("/torn").toString())
        saveSettings("key-bob", server.url("/").toString())
        val vm = app.viewModel(WarRoomViewModel::class.java)
        fun pollAfter(fetchedAt: Long): Long {
            val end = System.currentTimeMillis() + 8000
            // Waits, for up to 8 s, until a poll newer than the given fetch time has landed,
            // idling the main looper so its updates run.
            while (vm.fetchedAt.value <= fetchedAt && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Throws if the state is not Active, and single() requires the shown war to have
            // exactly one target.
            return ((vm.state.value as WarRoomUiState.Active).war.targets.single()).releaseAtMs
        }
        val first = pollAfter(0L)
        // Makes the next poll happen measurably later than the first.
        Thread.sleep(50)
        vm.refresh()
        // The same "until" polled later keeps the earlier release time, though war_2 is merged too.
        assertEquals(first, pollAfter(vm.fetchedAt.value))
    }

    @Test
    fun warTimerStates() {
        // `start` is in seconds, and `at` returns ms: at(30, 15) = (1,000,000 + 108,000 + 900) ×
        // 1000 = 1,108,900,000.
        val start = 1_000_000L
        fun at(hours: Int, minutes: Int = 0) = (start + hours * 3600L + minutes * 60L) * 1000L
        fun war(my: Int, startAt: Long? = start) =
            WarSnapshot("w", "e", myScore = my, enemyScore = 25, warStart = startAt, warOrigTarget = 1000, currentTarget = 700, targets = emptyList())
        // With no war start, the timer is Unknown.
        assertEquals(TimerState.Unknown, computeWarTimer(war(0, startAt = null), at(30)))
        // Ten hours after the start, the timer is PreDrop.
        assertEquals(TimerState.PreDrop, computeWarTimer(war(0), at(10)))
        // A score of 725 meets the current target of 700, so the timer is TargetReached.
        assertEquals(TimerState.TargetReached, computeWarTimer(war(725), at(30)))
        // Gap 25 at 10 per hour: three drops, the first in 45 minutes.
        assertEquals(TimerState.Counting("02", "45", 9900L, 10, 25, 1000), computeWarTimer(war(700), at(30, 15)))
    }

    @Test
    fun nextUpOrderAndDurations() {
        // Release times of 0, 9,000 and 5,000 sort as c, b, a: the earliest nonzero time comes
        // first and 0 comes last.
        val sorted = listOf(target("a"), target("b", 9_000), target("c", 5_000)).sortedWith(compareBy(WarBodyRestTimer))
        assertEquals(listOf("c", "b", "a"), sorted.map { it.id })
        // 3725 s is 1 h 2 min 5 s and is shown as "1h 02m"; 125 s shows as "2m 05s"; 42 s shows as
        // "42s".
        assertEquals(listOf("1h 02m", "2m 05s", "42s"), listOf(3725, 125, 42).map { formatDur(it) })
    }
}
