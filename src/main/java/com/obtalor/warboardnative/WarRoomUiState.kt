/*
 * Lists the war room screen's five exclusive states; only Active carries a WarSnapshot.
 */
package com.obtalor.warboardnative

sealed interface WarRoomUiState {
    data object Loading : WarRoomUiState
    data object NoApiKey : WarRoomUiState
    data object NoFaction : WarRoomUiState
    data object NoWar : WarRoomUiState
    data class Active(val war: WarSnapshot) : WarRoomUiState
}
