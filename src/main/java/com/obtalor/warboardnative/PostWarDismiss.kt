/*
 * Wraps a dismiss callback as a no-argument function object, so calling it runs onDismiss.
 */
package com.obtalor.warboardnative

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PostWarDismiss(
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch { }
        onDismiss()
    }
}
