/*
 * Holds one player entry of a report, with stats already formatted as text.
 */
package com.obtalor.warboardnative

data class ReportPlayer(
        val id: String,
        val name: String,
        val level: Int,
        val statsFormatted: String,
        val source: String,
        val isOnline: Boolean,
    )
