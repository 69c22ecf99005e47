package com.obtalor.warboardnative

import kotlinx.serialization.Serializable

/**
 * The game's faction chain; timeout and cooldown are seconds remaining, serverTimestamp the
 * server clock in Unix seconds (0 when the payload has none).
 */
@Serializable
data class FactionChain(
    val current: Int,
    val timeout: Long,
    val cooldown: Long,
    val serverTimestamp: Long = 0L,
)
