package com.obtalor.warboardnative

/** Live war + chain state. */
data class WarPoll(
    val enemyFactionName: String?,
    val myScore: Int,
    val enemyScore: Int,
    val targetScore: Int,
    val hoursRemaining: Double,
    val etaEpochMs: Long?,
    val preWarPhase: Boolean,
    val preDropPhase: Boolean,
    val warEnded: Boolean,
    val ourFactionOnline: Int?,
    val chainCurrent: Int?,
    val chainCooldown: Long?,
    val chainTimeout: Long?,
)
