package com.obtalor.warboardnative

/**
 * One enemy member on the war board; until is in seconds, releaseAtMs the absolute end of that
 * status in epoch milliseconds (0 = none). calledByName/calledById are null when nobody called it.
 */
data class EnemyTarget(
    val id: String,
    val name: String,
    val level: Int,
    val status: String,
    val description: String,
    val until: Long,
    val releaseAtMs: Long,
    val activity: String,
    val calledByName: String?,
    val calledById: String?,
    val isDeal: Boolean,
)
