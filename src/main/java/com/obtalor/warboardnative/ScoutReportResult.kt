/*
 * Wraps a scouting outcome: Ok carries the report, Error carries a message.
 */
package com.obtalor.warboardnative

sealed interface ScoutReportResult {
    data class Ok(val report: ScoutReport) : ScoutReportResult
    data class Error(val message: String) : ScoutReportResult
}
