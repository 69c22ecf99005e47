/*
 * Immutable plan holding a phase label, three phases that may each be null, and two player lists.
 */
package com.obtalor.warboardnative

data class BattlePlan(
    val warPhase: String,
    val opening: BattlePhase?,
    val midWar: BattlePhase?,
    val endgame: BattlePhase?,
    val ignore: List<ReportPlayer>,
    val keyPermaTargets: List<ReportPlayer>
)
