/*
 * Click callback that sets the shared log tab value to "out".
 */
package com.obtalor.warboardnative

import androidx.compose.runtime.MutableState

internal class Pm2LogsTabOut(private val tab: MutableState<String>) : () -> Unit {
    override fun invoke() { tab.value = "out" }
}
