/*
 * Sends the typed key with the saving flag set around the call. Only on success does it mark a key
 * as stored, keep its suffix and empty the input. On an error the typed text stays in the field
 * for another attempt.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState

/** Saves the faction API key typed in [factionKeyField], keeping only its last 4 characters for display. */
internal suspend fun saveFactionKey(
    ctx: Context,
    auth: CachedAuth,
    savingFactionKey: MutableState<Boolean>,
    factionKeyField: MutableState<String>,
    factionKeyStored: MutableState<Boolean>,
    factionKeyLast4: MutableState<String>,
    status: MutableState<String?>,
) {
    savingFactionKey.value = true
    val server = Prefs.snapshot(ctx).second
    val result = WarboardApi.setFactionApiKey(server, auth.token, factionKeyField.value)
    savingFactionKey.value = false
    status.value = when (result) {
        AdminResult.Ok -> {
            factionKeyStored.value = true
            // The suffix must be read before the field is cleared on the next line; a key shorter
            // than four characters is kept whole, so "ab1" stays "ab1".
            factionKeyLast4.value = factionKeyField.value.takeLast(4)
            factionKeyField.value = ""
            "Faction key saved"
        }
        is AdminResult.Error -> "Error: ${result.message}"
    }
}
