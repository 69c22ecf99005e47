/*
 * Supplies a refresh icon button for a top app bar row. Clicking it calls OcViewModel.refresh,
 * which runs one extra poll tick immediately, separate from the 30-second loop.
 */
package com.obtalor.warboardnative

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class OcScreenTopBarActions(private val vm: OcViewModel) {
    @Composable
    fun invoke(topAppBar: RowScope) {
        IconButton(
            onClick = { vm.refresh() },
            content = { Icon(Icons.Filled.Refresh, contentDescription = "Refresh") }
        )
    }
}
