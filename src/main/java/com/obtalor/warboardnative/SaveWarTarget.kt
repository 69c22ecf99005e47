/*
 * Parses the typed target and sends it with the war id while the saving flag is set. On success it
 * mirrors the value into currentTarget and writes a status. On an error currentTarget keeps its
 * old value.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState

/** Saves the war target typed in [targetField]; a non-numeric entry counts as 0 (clear). */
internal suspend fun saveWarTarget(
    ctx: Context,
    auth: CachedAuth,
    wid: String,
    savingTarget: MutableState<Boolean>,
    targetField: MutableState<String>,
    currentTarget: MutableState<Int>,
    status: MutableState<String?>,
) {
    savingTarget.value = true
    val server = Prefs.snapshot(ctx).second
    // Text with grouping commas or a number past Int range also gives 0, so "1,500" clears the
    // target.
    val value = targetField.value.toIntOrNull() ?: 0
    val result = WarboardApi.setWarTarget(server, auth.token, wid, value)
    savingTarget.value = false
    status.value = when (result) {
        AdminResult.Ok -> {
            currentTarget.value = value
            // "%,d" groups digits by the default locale, so 1500 shows as "1,500" in English.
            if (value == 0) "Target cleared" else "Target set to ${"%,d".format(value)}"
        }
        is AdminResult.Error -> "Error: ${result.message}"
    }
}
