/*
 * Input callback that stores the typed base URL, trimmed, in shared state.
 */
package com.obtalor.warboardnative

import androidx.compose.runtime.MutableState

internal class BaseUrlChanged(private val baseUrl: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { baseUrl.value = it.trim() }
}
