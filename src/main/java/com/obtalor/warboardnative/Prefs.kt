/*
 * Reads and writes app settings in one preferences DataStore named warboard_prefs, keyed by
 * PrefsKeys. The flow getters emit again whenever the store changes. A missing value maps to a
 * default: an empty string for the API key, a fixed base URL for the warboard, and true for
 * opening links in the app. The suspend getters take only the current value through first(). Each
 * setter runs one edit transaction, and the key and URL are trimmed before they are saved.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate creates the store once and reuses it for every Context that reads this property.
 */
val Context.prefsDataStore by preferencesDataStore(name = "warboard_prefs")

object Prefs {
    private const val DEFAULT_WARBOARD = "https://app-server.example"

    fun apiKeyFlow(context: Context): Flow<String> =
        context.prefsDataStore.data.map { it[PrefsKeys.TORN_API_KEY] ?: "" }

    fun warboardBaseFlow(context: Context): Flow<String> =
        context.prefsDataStore.data.map { it[PrefsKeys.WARBOARD_BASE] ?: DEFAULT_WARBOARD }

    suspend fun setApiKey(context: Context, key: String) {
        context.prefsDataStore.edit { it[PrefsKeys.TORN_API_KEY] = key.trim() }
    }

    suspend fun setWarboardBase(context: Context, url: String) {
        context.prefsDataStore.edit { it[PrefsKeys.WARBOARD_BASE] = url.trim() }
    }

    // Unlike the key and URL, the war id is stored exactly as given, without trimming.
    suspend fun setLastWarId(context: Context, warId: String) {
        context.prefsDataStore.edit { it[PrefsKeys.LAST_WAR_ID] = warId }
    }

    // An empty string means no war id has been saved yet.
    suspend fun lastWarId(context: Context): String =
        context.prefsDataStore.data.first()[PrefsKeys.LAST_WAR_ID] ?: ""

    /** Whether links open in the app; defaults to true. */
    fun linkOpenInAppFlow(context: Context): Flow<Boolean> =
        context.prefsDataStore.data.map { it[PrefsKeys.LINK_OPEN_IN_APP] ?: true }

    suspend fun linkOpenInApp(context: Context): Boolean =
        context.prefsDataStore.data.first()[PrefsKeys.LINK_OPEN_IN_APP] ?: true

    suspend fun setLinkOpenInApp(context: Context, value: Boolean) {
        context.prefsDataStore.edit { it[PrefsKeys.LINK_OPEN_IN_APP] = value }
    }

    /**
     * Suspending read of the current settings.
     * Returns a Pair: apiKey to warboardBaseUrl
     */
    suspend fun snapshot(context: Context): Pair<String, String> {
        // Both values come from a single emission, so they reflect the same store state.
        val p = context.prefsDataStore.data.first()
        val apiKey = p[PrefsKeys.TORN_API_KEY] ?: ""
        val warboardBase = p[PrefsKeys.WARBOARD_BASE] ?: DEFAULT_WARBOARD
        return apiKey to warboardBase
    }
}
