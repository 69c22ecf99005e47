package com.obtalor.warboardnative

/**
 * playerName is the one field AuthRepository never stores.
 */
data class AuthResult(
    val token: String,
    val playerId: String,
    val playerName: String,
    val factionId: String,
    val factionName: String,
    val factionPosition: String,
)
