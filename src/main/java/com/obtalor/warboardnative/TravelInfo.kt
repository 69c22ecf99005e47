package com.obtalor.warboardnative

/** Travel state of one player; landingAt is the arrival time (0 = unknown). */
data class TravelInfo(
    val seconds: Int = 0,
    val description: String = "",
    val destination: String = "",
    val name: String = "",
    val factionId: String = "",
    val landingAt: Long = 0L,
    val returning: Boolean = false,
    val method: String = "",
)
