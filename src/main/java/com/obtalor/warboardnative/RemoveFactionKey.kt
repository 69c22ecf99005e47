/*
 * Sets the saving flag for the duration of the remove call. Only after the server confirms does it
 * reset the stored flag and the last-4 display; on an error that local state is left as it was and
 * only the status shows the message.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState

/** Removes the stored faction API key. */
internal suspend fun removeFactionKey(
    ctx: Context,
    auth: CachedAuth,
    savingFactionKey: MutableState<Boolean>,
    factionKeyStored: MutableState<Boolean>,
    factionKeyLast4: MutableState<String>,
    status: MutableState<String?>,
) {
    savingFactionKey.value = true
    val server = Prefs.snapshot(ctx).second
    val result = WarboardApi.removeFactionApiKey(server, auth.token)
    savingFactionKey.value = false
    status.value = when (result) {
        AdminResult.Ok -> {
            factionKeyStored.value = false
            factionKeyLast4.value = ""
            "Faction key removed"
        }
        is AdminResult.Error -> "Error: ${result.message}"
    }
}
