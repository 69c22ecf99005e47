/*
 * Carries one immutable view of player, faction, bar, cooldown, travel and status data.
 */
package com.obtalor.warboardnative

/**
 * Every field has a default, so DashboardSnapshot() gives empty strings, zero counts, null
 * optionals, fresh BarState values and status Okay.
 */
data class DashboardSnapshot(
    val playerName: String = "",
    val playerId: Int = 0,
    val factionName: String? = null,
    val factionPosition: String? = null,
    val energy: BarState = BarState(),
    val nerve: BarState = BarState(),
    val happy: BarState = BarState(),
    val life: BarState = BarState(),
    val chain: BarState = BarState(),
    val drugSeconds: Long = 0,
    val medicalSeconds: Long = 0,
    val boosterSeconds: Long = 0,
    val travelDestination: String? = null,
    val travelSecondsLeft: Long = 0,
    val statusState: String = "Okay",
    val statusDescription: String = "",
    val statusSecondsLeft: Long = 0,
    val fetchedAt: Long = 0,
    val error: String? = null,
)
