/*
 * Holds one authentication response; AuthRepository caches only its token, faction id, faction
 * name, player id and faction position.
 */
package com.obtalor.warboardnative

data class AuthResult(
    val token: String,
    val playerId: String,
    val playerName: String,
    val factionId: String,
    val factionName: String,
    val factionPosition: String,
    val isOutOfFaction: Boolean = false,
    val side: String = "green",
    val tier: String = "",
)
