/*
 * Handles the chain timer switch as a plain (Boolean) -> Unit callback that updates UI state,
 * saves the setting and starts or stops the timer service.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── chain timer toggle ─────────────────────────────────────────────────────────

internal class ChainPinToggle(
    private val scope: CoroutineScope,
    private val context: Context,
    private val chainPinState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        chainPinState.value = enabled
        scope.launch { saveChainPin(context, enabled) }
        // Runs at once, without waiting for the save launched above to finish.
        if (enabled) ChainTimerService.start(context) else ChainTimerService.stop(context)
    }
}
