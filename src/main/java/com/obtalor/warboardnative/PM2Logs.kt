package com.obtalor.warboardnative

/**
 * Holds captured out and err log text with a millisecond timestamp, or the log buffer as entries
 * with the error of a failed fetch.
 */
data class PM2Logs(
    val out: String = "",
    val err: String = "",
    val timestampMs: Long = 0L,
    val entries: List<PM2LogEntry> = emptyList(),
    val error: String? = null,
)
