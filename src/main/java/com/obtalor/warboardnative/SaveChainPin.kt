package com.obtalor.warboardnative

import android.content.Context
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit

/**
 * Writes the chain pin flag under the key loadChainPinEnabled reads.
 */
private suspend fun saveChainPin(ctx: Context, newVal: Boolean) {
    ctx.prefsDataStore.edit { prefs ->
        prefs[PreferencesKeys.booleanKey("chain_pin_enabled")] = newVal
    }
}
