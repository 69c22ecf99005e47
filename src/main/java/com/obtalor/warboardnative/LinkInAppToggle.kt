package com.obtalor.warboardnative

import kotlinx.coroutines.launch

internal class LinkInAppToggle(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val linkInAppState: androidx.compose.runtime.MutableState<Boolean>,
    private val context: android.content.Context,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The state flips before the write, so the switch moves immediately while the pref saves
        // in scope.
        linkInAppState.value = enabled
        scope.launch { Prefs.setLinkOpenInApp(context, enabled) }
    }
}
