package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SaveSettingsClick(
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
            Prefs.setApiKey(ctx, settingsScreenApiKey(apiKey))
            Prefs.setWarboardBase(ctx, settingsScreenBaseUrl(baseUrl))
            // Shown only after both writes return.
            settingsScreenSetStatus(status, "Saved")
        }
    }
}
