/*
 * Draws two tabs bound to one shared MutableIntState. Each tab is selected when the state equals
 * its index, and clicking it writes that index back.
 */
package com.obtalor.warboardnative

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

class OcScreenSubTabs(private val subTab: MutableIntState) {
    @Composable
    fun invoke() {
        Tab(
            selected = subTab.intValue == 0,
            onClick = { subTab.intValue = 0 },
            text = { }
        )
        Tab(
            selected = subTab.intValue == 1,
            onClick = { subTab.intValue = 1 },
            text = { }
        )
    }
}
