/*
 * Input callback that stores the typed API key, trimmed, in shared state.
 */
package com.obtalor.warboardnative

import androidx.compose.runtime.MutableState

internal class ApiKeyChanged(private val apiKey: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { apiKey.value = it.trim() }
}
