package com.obtalor.warboardnative

/** Outcome of a claim request. */
sealed interface ClaimResult {
    data object Ok : ClaimResult
    /**
     * Carries who holds the conflicting claim, as the by value.
     */
    data class Conflict(val by: String) : ClaimResult
    data class Error(val message: String) : ClaimResult
}
