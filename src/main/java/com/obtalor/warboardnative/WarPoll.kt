package com.obtalor.warboardnative

/** Live war + chain state. */
data class WarPoll(
    val enemyFactionName: String? = null,
    val myScore: Int = 0,
    val enemyScore: Int = 0,
    val targetScore: Int = 0,
    val hoursRemaining: Double = 0.0,
    val etaEpochMs: Long? = null,
    val preWarPhase: Boolean = false,
    val preDropPhase: Boolean = false,
    val warEnded: Boolean = false,
    val ourFactionOnline: Int? = null,
    val chainCurrent: Int? = null,
    val chainCooldown: Long? = null,
    val chainTimeout: Long? = null,
    val players: List<MemberBars> = emptyList(),
)
