/*
 * Sends the comma-separated roles field to the server as a cleaned list, and reports the outcome
 * in status.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Locale

internal suspend fun saveBroadcastRoles(
    ctx: Context,
    auth: CachedAuth,
    savingRoles: MutableState<Boolean>,
    rolesField: MutableState<String>,
    roles: MutableState<List<String>>,
    status: MutableState<String?>,
) {
    savingRoles.value = true
    val (_, saved) = Prefs.snapshot(ctx)
    // For example, " Admin, ,Mod " becomes ["admin", "mod"]; blank entries are dropped.
    val validRoles = rolesField.value
        .split(",")
        .map { it.trim().lowercase(Locale.ROOT) }
        .filter { it.isNotEmpty() }
    val result = WarboardApi.setBroadcastRoles(saved, auth.token, validRoles)
    // Cleared before the outcome is checked, so success and error both end the busy state.
    savingRoles.value = false
    status.value = when (result) {
        AdminResult.Ok -> {
            roles.value = validRoles
            "Broadcast roles saved"
        }
        is AdminResult.Error -> "Error: ${result.message}"
    }
}
