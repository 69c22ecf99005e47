package com.obtalor.warboardnative

/**
 * Outcome of an admin request; a when expression over Ok and Error needs no else branch.
 */
sealed interface AdminResult {
    data object Ok : AdminResult
    data class Error(val message: String) : AdminResult
}
