package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Clears the war target. The Compose state is an
 * Int (0 = clear); the target *field* is left alone.
 */
internal suspend fun clearWarTarget(
    ctx: Context,
    auth: CachedAuth,
    wid: String,
    savingTarget: MutableState<Boolean>,
    currentTarget: MutableState<Int>,
    status: MutableState<String?>,
) {
    savingTarget.value = true
    val server = Prefs.snapshot(ctx).second
    val result = WarboardApi.setWarTarget(server, auth.token, wid, 0)
    // Reset before the result is inspected, so the control re-enables on both success and error.
    savingTarget.value = false
    status.value = when (result) {
        AdminResult.Ok -> {
            // Local state changes only after the server returns Ok, so on error the old target
            // stays shown.
            currentTarget.value = 0
            "Target cleared"
        }
        is AdminResult.Error -> "Error: ${result.message}"
    }
}
