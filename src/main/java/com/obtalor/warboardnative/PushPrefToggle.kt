/*
 * Toggle callback for one push notification type, keyed by type in a shared map state.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PushPrefToggle(
    private val type: String,
    private val scope: CoroutineScope,
    private val pushPrefsState: MutableState<Map<String, Boolean>>,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Assigns a new map so the state registers the change; an existing entry for this type is
        // replaced.
        pushPrefsState.value = pushPrefsState.value + (type to enabled)
        scope.launch { PushPrefs.setEnabled(context, type, enabled) }
    }
}
