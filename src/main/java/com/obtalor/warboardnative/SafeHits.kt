/*
 * Groups threshold rows with two percentages, stored as whole numbers.
 */
package com.obtalor.warboardnative

data class SafeHits(
        val thresholds: List<SafeHitThreshold>,
        val ourCanHitPct: Int,
        val enemyFarmablePct: Int,
    )
