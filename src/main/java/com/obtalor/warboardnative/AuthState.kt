package com.obtalor.warboardnative

/**
 * The states an auth check can be in.
 */
sealed class AuthState {
    /** No auth attempt has happened yet. */
    data object Idle : AuthState()
    /**
     * No Torn key has been supplied.
     */
    data object NoKey : AuthState()
    /**
     * BadKey, Network and Denied each carry a message describing the failure.
     */
    data class BadKey(val message: String) : AuthState()
    data class Network(val message: String) : AuthState()
    data class Denied(val message: String) : AuthState()
    data object Allowed : AuthState()

    /** An auth check is in progress. */
    data object Checking : AuthState()
}
