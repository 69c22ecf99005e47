/*
 * Holds one ranked pairing of our player and theirs, where either side may be null.
 */
package com.obtalor.warboardnative

data class Matchup(
    val rank: Int,
    val ours: ReportPlayer?,
    val theirs: ReportPlayer?,
    val advantage: String,
)
