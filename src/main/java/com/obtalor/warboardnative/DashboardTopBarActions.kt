/*
 * Draws two top-bar icon buttons, refresh then settings, inside the caller's RowScope.
 */
package com.obtalor.warboardnative

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class DashboardTopBarActions(
    private val vm: DashboardViewModel,
    private val onOpenSettings: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            // Each composition builds a new RefreshAction around the view model for this button's
            // click.
            IconButton(
                onClick = RefreshAction(vm),
                content = dashboardRefreshIcon(),
            )
            IconButton(onClick = onOpenSettings, content = dashboardSettingsIcon())
        }
    }
}
