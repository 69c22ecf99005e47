package com.obtalor.warboardnative

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * One bottom-bar item per [Tab], selected when its route is the current one. Switching tabs keeps a
 * single copy of each and saves and restores the state of the tab left.
 */
@Composable
internal fun RowScope.AppNavBottomBarContent(currentRoute: String?, navController: NavHostController) {
    for (tab in Tab.entries) {
        NavigationBarItem(
            selected = currentRoute == tab.route,
            onClick = {
                navController.navigate(tab.route) {
                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            },
            icon = { Icon(tab.icon, contentDescription = null) },
            label = { Text(tab.label) },
        )
    }
}
