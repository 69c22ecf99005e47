package com.obtalor.warboardnative

/**
 * One heatmap cell: a hit-quality cell (ours/theirs stat buckets) or an activity cell
 * (samples/membersTotal); fields a source does not send keep their defaults.
 */
data class HeatmapCell(
    val ours: Int = 0,
    val theirs: Int = 0,
    val total: Int = 0,
    val winRate: Int = 0,
    val estimatedWR: Int = 0,
    val canHit: String = "unknown",
    val samples: Int = 0,
    val membersTotal: Int = 0,
)
