package com.obtalor.warboardnative

/** Load opens-in-app pref. */
internal suspend fun loadLinkInApp(
    context: android.content.Context,
    state: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Reads the stored pref and copies it into the given state.
    val v = Prefs.linkOpenInApp(context)
    state.value = v
}
