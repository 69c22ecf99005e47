/*
 * Sets the shared pending-delete state to null each time it is invoked.
 */
package com.obtalor.warboardnative

import androidx.compose.runtime.MutableState

/** Clears the pending delete target. */
class ClearPendingDeleteAction(
    private val state: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        state.value = null
    }
}
