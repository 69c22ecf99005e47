package com.obtalor.warboardnative

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first

/**
 * Per-type push opt-outs, stored in [prefsDataStore] as `push_<type>`. A type never switched is
 * enabled.
 */
object PushPrefs {
    /** The notification types [WarboardMessagingService] handles, in the order Settings lists them. */
    val ALL_TYPES = listOf("vault_request", "oc_ready_to_spawn", "oc_completed")

    private fun key(type: String) = booleanPreferencesKey("push_$type")

    suspend fun snapshot(context: Context): Map<String, Boolean> {
        val p = context.prefsDataStore.data.first()
        return ALL_TYPES.associateWith { p[key(it)] ?: true }
    }

    suspend fun setEnabled(context: Context, type: String, enabled: Boolean) {
        context.prefsDataStore.edit { it[key(type)] = enabled }
    }

    suspend fun isEnabled(context: Context, type: String): Boolean =
        context.prefsDataStore.data.first()[key(type)] ?: true
}
