/*
 * Stores the chain pin flag under the same key that loadChainPinEnabled reads, overwriting any
 * earlier value.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit

internal suspend fun saveChainPin(ctx: Context, newVal: Boolean) {
    ctx.prefsDataStore.edit { prefs ->
        prefs[booleanPreferencesKey("chain_pin_enabled")] = newVal
    }
}
