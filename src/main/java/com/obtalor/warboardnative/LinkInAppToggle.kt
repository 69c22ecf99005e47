/*
 * Toggle callback for the open-in-app setting: the state changes immediately, while the preference
 * write is launched in the given scope and not awaited.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LinkInAppToggle(
    private val scope: CoroutineScope,
    private val linkInAppState: MutableState<Boolean>,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        linkInAppState.value = enabled
        scope.launch { Prefs.setLinkOpenInApp(context, enabled) }
    }
}
