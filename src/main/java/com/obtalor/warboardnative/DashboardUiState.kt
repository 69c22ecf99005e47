/*
 * Lists the dashboard's possible screen states: loading, missing key, loaded data, or one of two
 * failures.
 */
package com.obtalor.warboardnative

sealed interface DashboardUiState {
    data object Loading : DashboardUiState
    data object NoApiKey : DashboardUiState
    data class Ready(val snapshot: DashboardSnapshot) : DashboardUiState
    /**
     * Holds the error text carried inside an otherwise received API response.
     */
    data class ApiError(val message: String) : DashboardUiState
    data class NetworkError(val message: String) : DashboardUiState
}
