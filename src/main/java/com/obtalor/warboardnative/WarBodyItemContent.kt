/*
 * Renders one war as a card in a lazy list: a header with both faction names, a freshness dot and
 * online counts; a score row with a phase badge, target and countdown timer; and a chain strip.
 * Each value falls back through sources in order of priority: the direct chain arguments first
 * (for chain data), then the optional poll, then the war snapshot, then a literal default. The
 * timer state comes from computeWarTimer, keyed on war fields and nowMs, while the tap-to-expand
 * detail flag is local remembered state. Countdowns only move when the caller passes a newer
 * nowMs, since this code schedules no recomposition itself.
 */
package com.obtalor.warboardnative

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * fetchedAt, nowMs and the two direct deadlines are compared as milliseconds on one clock, and a
 * deadline of 0 or less means "no value" and defers to the snapshot.
 */
@Composable
internal fun LazyItemScope.WarBodyItemContent(
    poll: WarPoll?,
    war: WarSnapshot,
    fetchedAt: Long,
    nowMs: Long,
    myFactionName: String?,
    onlineCount: Int,
    totalCount: Int,
    directChain: FactionChain?,
    directChainTimeoutDeadline: Long,
    directChainCooldownDeadline: Long,
) {
    // Clip comes before background so the fill takes the rounded corners, and padding comes after
    // background so the inset sits inside the coloured area.
    val card = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(MaterialTheme.colorScheme.surface)
        .padding(horizontal = 12.dp, vertical = 10.dp)
    Column(modifier = card) {
        // A null or blank faction name both fall back to "Us".
        val ourLabel = myFactionName?.takeIf { it.isNotBlank() } ?: "Us"
        // The poll name wins over the snapshot name; if both are null the id is shown, e.g. id
        // 1234 gives "Enemy 1234".
        val enemyLabel = poll?.enemyFactionName
            ?: war.enemyFactionName
            ?: "Enemy ${war.enemyFactionId}"
        // Clamped at zero so a fetchedAt ahead of nowMs counts as just fetched rather than giving
        // a negative age.
        val freshMs = (nowMs - fetchedAt).coerceAtLeast(0)
        // The dot is fully opaque within 3 s of the fetch: 2500 ms old gives 1f, while 4000 ms old
        // dims to 0.45f.
        val dotAlpha = if (freshMs < 3000) 1f else 0.45f
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF22C55E).copy(alpha = dotAlpha)),
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    text = "$ourLabel vs $enemyLabel",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Our online count may be missing; fall back to the
            // enemy-only "Enemy X/Y online" label.
            val ourRosterOnline = poll?.ourFactionOnline
            // With both counts known this reads e.g. "Us 12 · Enemy 5/30".
            val onlineLabel = if (ourRosterOnline != null) {
                "Us $ourRosterOnline · Enemy $onlineCount/$totalCount"
            } else {
                "Enemy $onlineCount/$totalCount online"
            }
            Text(
                text = onlineLabel,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Poll scores override the snapshot scores whenever a poll exists.
            val myScore = poll?.myScore ?: war.myScore
            val enemyScore = poll?.enemyScore ?: war.enemyScore
            // Only 0–0 is muted; any other tie takes the green branch because the check is >=.
            val zeroScore = myScore == 0 && enemyScore == 0
            val scoreColor = when {
                zeroScore -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
                myScore >= enemyScore -> Color(0xFF22C55E)
                else -> MaterialTheme.colorScheme.error
            }
            Text(
                text = "$myScore – $enemyScore",
                color = scoreColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Column(horizontalAlignment = Alignment.End) {
                // The badge needs the poll's phase flag, so without a poll a 0–0 score shows no
                // badge.
                if (zeroScore && poll != null) {
                    val badge = if (poll.preWarPhase) "Pre-war"
                                else "Awaiting first hits"
                    Text(
                        text = badge,
                        color = Color(0xFFFACC15),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // A missing poll and a target of 0 or less both hide the target line.
                val tgt = poll?.targetScore ?: 0
                if (tgt > 0) {
                    Text(
                        text = "target $tgt",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        fontSize = 10.sp,
                    )
                }
                // Timer state machine: Counting/PreDrop/TargetReached/Unknown.
                val ts: TimerState = remember(war.warStart, war.currentTarget, war.warOrigTarget, war.myScore, nowMs) {
                    // The block reruns only when one of the remember keys changes, and nowMs is
                    // one of them, so it is recomputed on every tick that brings a new time.
                    computeWarTimer(war, nowMs)
                }
                // Tap toggles the elapsed-math subtitle; collapsed by default.
                var timerDetailOpen by remember { mutableStateOf(false) }
                val counting = ts as? TimerState.Counting
                val timerColor = when {
                    // Bands are tested from tightest to loosest: 5400 s (1.5 h) is red, 18000 s (5
                    // h) is orange, and 30000 s is green.
                    counting != null && counting.totalSeconds <= 2 * 3600L -> MaterialTheme.colorScheme.error
                    counting != null && counting.totalSeconds <= 6 * 3600L -> Color(0xFFFB923C)
                    counting != null -> Color(0xFF22C55E)
                    else -> MaterialTheme.colorScheme.primary
                }
                when {
                    // Ended is checked first, so a finished war shows ENDED even when the timer
                    // state is still Counting.
                    war.warEnded || poll?.warEnded == true -> Text(
                        text = "ENDED",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    ts is TimerState.PreDrop -> Text(
                        text = "Waiting for 24h mark",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    ts is TimerState.TargetReached -> Text(
                        text = "Target reached",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Unknown draws nothing in the timer slot.
                    ts is TimerState.Unknown -> {}
                    ts is TimerState.Counting -> {
                        Text(
                            text = "🕓 ${ts.hh}:${ts.mm}",
                            color = timerColor,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.clickable { timerDetailOpen = !timerDetailOpen },
                        )
                    }
                }
                // Math subtitle — collapsed by default, opens on tap.
                if (timerDetailOpen && ts is TimerState.Counting) {
                    // warStart is compared against nowMs/1000, so it is taken as seconds; e.g.
                    // warStart 1000 with nowMs 6,400,000 gives (6400 − 1000)/3600 = 1.5 h. A
                    // missing start shows 0.0.
                    val elapsedH = war.warStart?.let { (nowMs / 1000.0 - it) / 3600.0 } ?: 0.0
                    // The margin uses the snapshot scores, which may differ from the poll scores
                    // shown in the big score text.
                    val marginAbs = kotlin.math.abs(war.myScore - war.enemyScore)
                    val currentTarget = war.currentTarget ?: "?"
                    Text(
                        text = "lead $marginAbs (margin) → target $currentTarget · elapsed ${"%.1f".format(elapsedH)}h · drop −${ts.dropPerHour}/hr · gap ${ts.gap} · orig ${ts.originalTarget}",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                        fontSize = 9.sp,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Chain count priority: the direct chain, then the poll, then the snapshot, then 0.
        val chain = directChain?.current ?: poll?.chainCurrent ?: war.chainCurrent ?: 0
        // A direct deadline is used only when positive; otherwise the snapshot deadline applies.
        val chainTimeoutDeadlineMs = directChainTimeoutDeadline.takeIf { it > 0L }
            ?: war.chainTimeoutDeadlineMs
        val chainCooldownDeadlineMs = directChainCooldownDeadline.takeIf { it > 0L }
            ?: war.chainCooldownDeadlineMs
        // Remaining seconds truncate and clamp at 0, e.g. 2500 ms left gives 2 s and a passed
        // deadline gives 0; a deadline of 0 or less also yields 0.
        val cooldownSecs = if (chainCooldownDeadlineMs > 0L) {
            ((chainCooldownDeadlineMs - nowMs) / 1000L).coerceAtLeast(0L)
        } else {
            0L
        }
        // Same truncation as the cooldown, e.g. 45,900 ms left gives 45 s, which lands in the
        // yellow band below.
        val breaksInSecs = if (chainTimeoutDeadlineMs > 0L) {
            ((chainTimeoutDeadlineMs - nowMs) / 1000L).coerceAtLeast(0L)
        } else {
            0L
        }
        // Next chain milestone above the current count.
        val nextMilestone = nextChainMilestone(chain)
        // The order sets precedence: an idle chain, then cooldown, then the timeout bands. With 0
        // s left (no deadline or already passed) the chain falls through to green.
        val chainColor = when {
            chain == 0 -> {
                // Idle: muted.
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
            }
            cooldownSecs > 0L -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
            breaksInSecs in 1..30L -> MaterialTheme.colorScheme.error
            breaksInSecs in 31..60L -> Color(0xFFFACC15)
            else -> Color(0xFF22C55E)
        }
        // Status label:
        //   - chain == 0        → "no chain"
        //   - mid-cooldown      → "cooldown" countdown
        //   - timeout pending   → "breaks in" countdown
        val statusText = when {
            chain == 0 -> "no chain"
            // Cooldown takes priority over a pending timeout, so when both deadlines are set, only
            // the cooldown countdown is shown.
            cooldownSecs > 0L -> "cooldown ${formatDur(cooldownSecs.toInt())}"
            breaksInSecs > 0L -> "breaks in ${formatDur(breaksInSecs.toInt())}"
            else -> "—"
        }
        val chainShape = RoundedCornerShape(6.dp)
        // The strip background is chainColor at 15% alpha, while both texts use the full colour.
        val chainAlpha = 0.15f
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(chainShape)
                .background(chainColor.copy(alpha = chainAlpha))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The denominator comes from nextChainMilestone(chain), so an idle chain shows "0/"
            // followed by whatever that function returns for 0.
            Text(
                text = "⛓ Chain $chain/$nextMilestone",
                color = chainColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = statusText,
                color = chainColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
