package com.obtalor.warboardnative

/**
 * Holds captured out and err log text with a millisecond timestamp.
 */
data class PM2Logs(
    val out: String,
    val err: String,
    val timestampMs: Long
)
