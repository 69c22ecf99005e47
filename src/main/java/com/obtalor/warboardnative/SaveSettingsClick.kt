package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveSettingsClick(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val apiKey: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Writes run in the scope's coroutine; the two prefs are saved one after another, so a
        // failure on the base URL leaves the new key saved.
        scope.launch {
            Prefs.setApiKey(ctx, apiKey.value)
            Prefs.setWarboardBase(ctx, baseUrl.value)
            // Shown only after both writes return.
            status.value = "Saved"
        }
    }
}
