/*
 * One threshold row: a label, a description and two counts, ours and enemy.
 */
package com.obtalor.warboardnative

data class SafeHitThreshold(
        val label: String,
        val desc: String,
        val ourCount: Int,
        val enemyFarmable: Int,
    )
