/*
 * Holds one member's four bar arrays, cooldown seconds, update time and status details. Equality
 * is overridden so that array contents, not array identities, decide whether two snapshots match.
 * Equality and hashing cover only the id, name, bars, cooldowns and updatedAt.
 */
package com.obtalor.warboardnative

data class MemberBars(
    val playerId: String,
    val playerName: String,
    val energy: IntArray,
    val nerve: IntArray,
    val happy: IntArray,
    val life: IntArray,
    val drugSec: Long = 0L,
    val medicalSec: Long = 0L,
    val boosterSec: Long = 0L,
    val updatedAt: Long = 0L,
    val status: String = "",
    val until: Int = 0,
    val statsFormatted: String? = null,
    val warValRemote: Double? = null,
    val travel: String? = null,
    val loc: String = "",
) {
    // Arrays are compared and hashed by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MemberBars) return false
        // The fields status, until, statsFormatted, warValRemote, travel and loc are not compared,
        // so snapshots that differ only in those fields are equal.
        return playerId == other.playerId &&
            playerName == other.playerName &&
            energy.contentEquals(other.energy) &&
            nerve.contentEquals(other.nerve) &&
            happy.contentEquals(other.happy) &&
            life.contentEquals(other.life) &&
            drugSec == other.drugSec &&
            medicalSec == other.medicalSec &&
            boosterSec == other.boosterSec &&
            updatedAt == other.updatedAt
    }

    /**
     * Folds the same ten fields as equals with the usual multiplier of 31, so equal objects get
     * equal hashes; for example, two energy arrays with the same contents give the same
     * contentHashCode.
     */
    override fun hashCode(): Int {
        var result = playerId.hashCode()
        result = 31 * result + playerName.hashCode()
        result = 31 * result + energy.contentHashCode()
        result = 31 * result + nerve.contentHashCode()
        result = 31 * result + happy.contentHashCode()
        result = 31 * result + life.contentHashCode()
        result = 31 * result + drugSec.hashCode()
        result = 31 * result + medicalSec.hashCode()
        result = 31 * result + boosterSec.hashCode()
        result = 31 * result + updatedAt.hashCode()
        return result
    }
}
