/*
 * Holds one vault request's requester, amount, target and creation time.
 */
package com.obtalor.warboardnative

data class VaultRequest(
    val id: String,
    val requesterId: String,
    val requesterName: String,
    val amount: Long,
    val target: String,
    val createdAt: Long,
)
