/*
 * Immutable phase entry pairing a description with target players and our own players, which
 * default to an empty list.
 */
package com.obtalor.warboardnative

data class BattlePhase(
    val description: String,
    val targets: List<ReportPlayer>,
    val ourPlayers: List<ReportPlayer> = emptyList()
)
