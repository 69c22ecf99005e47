package com.obtalor.warboardnative

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Caches the warboard auth (JWT, faction, player and faction position) in
 * DataStore under the warboard_* keys.
 */
object AuthRepository {
    private val KEY_JWT = stringPreferencesKey("warboard_jwt")
    private val KEY_FACTION = stringPreferencesKey("warboard_faction_id")
    private val KEY_FACTION_NAME = stringPreferencesKey("warboard_faction_name")
    private val KEY_PLAYER = stringPreferencesKey("warboard_player_id")
    private val KEY_POSITION = stringPreferencesKey("warboard_faction_position")

    /**
     * Resolve the warboard auth. Reuses the cached auth if it carries a
     * faction position; otherwise authenticates afresh and caches the result.
     *
     * Returns null if the user hasn't supplied a Torn key yet or
     * authentication fails.
     */
    suspend fun ensureAuth(context: Context): CachedAuth? {
        // A blank Torn key short-circuits before any cache read, so a cached JWT is ignored once
        // the key is cleared.
        val (apiKey, base) = Prefs.snapshot(context)
        if (apiKey.isBlank()) return null

        val cached = readCache(context)

        // A cached entry with an empty position is treated as incomplete and triggers a fresh
        // authenticate, which overwrites it.
        if (cached != null && cached.factionPosition.isNotEmpty()) return cached

        // The network result is cached as returned; a null result leaves any existing cache
        // untouched.
        val authed = WarboardApi.authenticate(base, apiKey) ?: return null
        writeCache(context, authed)
        // playerName from the result is not carried into CachedAuth and is never written to the
        // cache.
        return CachedAuth(
            authed.token,
            authed.factionId,
            authed.factionName,
            authed.playerId,
            authed.factionPosition,
        )
    }

    /** Drop every cached field. */
    suspend fun invalidate(context: Context) {
        context.prefsDataStore.edit { prefs ->
            prefs.remove(KEY_JWT)
            prefs.remove(KEY_FACTION)
            prefs.remove(KEY_FACTION_NAME)
            prefs.remove(KEY_PLAYER)
            prefs.remove(KEY_POSITION)
        }
    }

    private suspend fun readCache(context: Context): CachedAuth? {
        // Reads one snapshot, so all five fields come from the same stored state.
        val prefs = context.prefsDataStore.data.first()
        val t = prefs[KEY_JWT] ?: ""
        // Only the JWT decides whether a cache exists; the other fields fall back to empty
        // strings.
        if (t.isBlank()) return null
        return CachedAuth(
            t,
            prefs[KEY_FACTION] ?: "",
            prefs[KEY_FACTION_NAME] ?: "",
            prefs[KEY_PLAYER] ?: "",
            prefs[KEY_POSITION] ?: "",
        )
    }

    private suspend fun writeCache(context: Context, auth: AuthResult) {
        // All five keys are written in one edit, so readers never see a mix of old and new fields.
        context.prefsDataStore.edit { prefs ->
            prefs[KEY_JWT] = auth.token
            prefs[KEY_FACTION] = auth.factionId
            prefs[KEY_FACTION_NAME] = auth.factionName
            prefs[KEY_PLAYER] = auth.playerId
            prefs[KEY_POSITION] = auth.factionPosition
        }
    }
}
