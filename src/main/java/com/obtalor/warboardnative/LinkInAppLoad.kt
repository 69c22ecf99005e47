/*
 * Copies the stored open-in-app setting into a Compose state; it suspends, so call it from a
 * coroutine.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState

/** Load opens-in-app pref. */
internal suspend fun loadLinkInApp(
    context: Context,
    state: MutableState<Boolean>,
) {
    state.value = Prefs.linkOpenInApp(context)
}
