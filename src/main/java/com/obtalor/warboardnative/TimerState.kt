package com.obtalor.warboardnative

import kotlin.math.abs

/**
 * The war card's timer: how long until the lead meets the falling war target. After the 24 h mark
 * the target drops by 1% of the original target at each full hour since the war's start.
 */
sealed interface TimerState {
    /** Time left as two-digit [hh]/[mm]; the subtitle shows the drop, the gap and the original target. */
    data class Counting(
        val hh: String,
        val mm: String,
        val totalSeconds: Long,
        val dropPerHour: Int,
        val gap: Int,
        val originalTarget: Int,
    ) : TimerState
    /** The war has not yet reached its 24 h mark, so the target is not dropping. */
    data object PreDrop : TimerState
    /** The lead already meets the current target. */
    data object TargetReached : TimerState
    /** No start time or target known. */
    data object Unknown : TimerState
}

/** [TimerState] of [war] at [nowMs]; the lead is the score margin either way. */
fun computeWarTimer(war: WarSnapshot, nowMs: Long): TimerState {
    val start = war.warStart ?: return TimerState.Unknown
    val orig = war.warOrigTarget ?: war.currentTarget ?: return TimerState.Unknown
    val dropPerHour = orig / 100
    if (dropPerHour <= 0) return TimerState.Unknown
    val elapsedSec = nowMs / 1000 - start
    if (elapsedSec < 24 * 3600L) return TimerState.PreDrop
    val gap = (war.currentTarget ?: orig) - abs(war.myScore - war.enemyScore)
    if (gap <= 0) return TimerState.TargetReached
    // Drops needed, the first one at the next full hour.
    val drops = (gap + dropPerHour - 1) / dropPerHour
    val total = (3600 - elapsedSec % 3600) + (drops - 1) * 3600L
    return TimerState.Counting(
        hh = "%02d".format(total / 3600),
        mm = "%02d".format(total % 3600 / 60),
        totalSeconds = total,
        dropPerHour = dropPerHour,
        gap = gap,
        originalTarget = orig,
    )
}
