package com.obtalor.warboardnative

import kotlinx.coroutines.launch

// ── chain timer toggle ─────────────────────────────────────────────────────────

internal class ChainPinToggle(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val chainPinState: androidx.compose.runtime.MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Updates the UI state at once, saves the preference in the background and starts or stops the
     * timer service right away, without waiting for the save.
     */
    override fun invoke(enabled: Boolean) {
        chainPinState.value = enabled
        scope.launch { saveChainPin(context, enabled) }
        if (enabled) ChainTimerService.start(context) else ChainTimerService.stop(context)
    }
}
