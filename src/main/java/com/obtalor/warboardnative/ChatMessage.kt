package com.obtalor.warboardnative

/** One war chat message; ts is epoch milliseconds (0 when unknown). */
data class ChatMessage(
    val id: String,
    val ts: Long,
    val playerId: String,
    val playerName: String,
    val factionPosition: String,
    val text: String,
)
