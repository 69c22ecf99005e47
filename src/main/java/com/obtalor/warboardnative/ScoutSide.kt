/*
 * Bundles one faction's scouting figures, with member activity split into online, idle and offline
 * counts.
 */
package com.obtalor.warboardnative

data class ScoutSide(
    val factionName: String,
    val members: Int,
    val respect: Int,
    val bestChain: Int,
    val age: Int,
    val tiers: TierCounts,
    val online: Int,
    val idle: Int,
    val offline: Int,
    val activeCombat: Int,
)
