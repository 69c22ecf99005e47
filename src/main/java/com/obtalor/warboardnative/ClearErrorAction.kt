/*
 * Resets a shared nullable error string to null whenever invoked as a callback.
 */
package com.obtalor.warboardnative

import androidx.compose.runtime.MutableState

/** Clears the error message. */
class ClearErrorAction(
    private val state: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        state.value = null
    }
}
