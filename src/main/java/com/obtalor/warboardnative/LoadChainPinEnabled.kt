package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.first

// Reads the stored chain pin flag; unset means disabled.
internal suspend fun loadChainPinEnabled(ctx: Context, chainPinEnabled: MutableState<Boolean>) {
    // Same key as saveChainPin writes; renaming one without the other makes the flag always read
    // false.
    chainPinEnabled.value = ctx.prefsDataStore.data.first()[booleanPreferencesKey("chain_pin_enabled")] ?: false
}
