package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.edit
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
        // Both prefs are saved trimmed in one edit: the saved key re-checks and swaps this screen
        // out, which cancels the scope, so a second write could be lost or re-check the old URL.
        scope.launch {
            // The cached auth belongs to the old key and server; the next ensureAuth signs in again.
            AuthRepository.invalidate(ctx)
            ctx.prefsDataStore.edit {
                it[PrefsKeys.TORN_API_KEY] = apiKey.value.trim()
                it[PrefsKeys.WARBOARD_BASE] = baseUrl.value.trim()
            }
            // Shown only after the write returns.
            status.value = "Saved"
        }
    }
}
