package com.obtalor.warboardnative

/** The faction API key as the server holds it; last4 is the stored key's masked tail. */
data class FactionKeyStatus(
    val stored: Boolean = false,
    val last4: String? = null,
    val enabled: Boolean = false,
    val message: String? = null,
    val lastDayReset: Long = 0L,
    val lastMonthReset: Long = 0L,
)
