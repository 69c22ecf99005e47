/*
 * Collects a full scouting comparison: both sides, matchups, safe-hit data, an optional battle
 * plan that may be null, a win probability with its reasons, and a generation timestamp.
 */
package com.obtalor.warboardnative

data class ScoutReport(
        val our: ScoutSide,
        val enemy: ScoutSide,
        val matchups: List<Matchup>,
        val safeHits: SafeHits,
        val battlePlan: BattlePlan?,
        val winProbability: Int,
        val winReasoning: List<String>,
        val hasEstimates: Boolean,
        val tierDescriptions: TierDescriptions,
        val generatedAt: Long,
    )
