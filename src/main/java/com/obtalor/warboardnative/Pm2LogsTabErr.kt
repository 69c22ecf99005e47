/*
 * Click callback that sets the shared log tab value to "err".
 */
package com.obtalor.warboardnative

import androidx.compose.runtime.MutableState

internal class Pm2LogsTabErr(private val tab: MutableState<String>) : () -> Unit {
    override fun invoke() { tab.value = "err" }
}
