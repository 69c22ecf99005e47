package com.obtalor.warboardnative

/**
 * Outcome of a broadcast; a when expression over Ok and Error needs no else branch.
 */
sealed interface BroadcastResult {
    data object Ok : BroadcastResult
    data class Error(val message: String) : BroadcastResult
}
