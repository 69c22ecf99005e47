package com.obtalor.warboardnative

// ── War target model ──────────────────────────────────────────────────────────

/**
 * Represents a single war target value, who set it and when.
 */
data class WarTarget(
    val value: Int,
    val setByName: String = "",
    val timestampMs: Long = 0L,
    val origTarget: Int? = null,
)
