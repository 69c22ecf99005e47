package com.obtalor.warboardnative

import androidx.compose.runtime.MutableState

/**
 * Stores the entered key with surrounding whitespace removed on every edit.
 */
private class ApiKeyChanged(private val apiKey: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = settingsScreenSetApiKey(apiKey, it.trim())
}
