/*
 * Cached login details for a player and faction; both role checks are recomputed from stored
 * fields on each access.
 */
package com.obtalor.warboardnative

data class CachedAuth(
    val token: String,
    val factionId: String,
    val factionName: String,
    val playerId: String,
    val factionPosition: String = ""
) {
    /**
     * Compares the lowercased position against four titles, so any capitalisation matches.
     */
    val isAdmin: Boolean
        get() = factionPosition.lowercase() in listOf("leader", "co-leader", "war leader", "banker")

    /**
     * True only for one fixed player id, whatever the position.
     */
    val isOwner: Boolean
        get() = playerId == "100001"
}
