package com.obtalor.warboardnative

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

/**
 * The app's four destinations, each shown with the view model [AppNav] built.
 */
internal fun NavGraphBuilder.AppNavGraph(
    dashboardVM: DashboardViewModel,
    navController: NavHostController,
    warRoomVM: WarRoomViewModel,
    ocVM: OcViewModel,
) {
    composable(Routes.DASHBOARD) {
        DashboardScreen(dashboardVM, onOpenSettings = { navController.navigate(Routes.SETTINGS) })
    }
    composable(Routes.WAR_ROOM) { WarRoomScreen(warRoomVM) }
    composable(Routes.OC) { OcScreen(ocVM) }
    // Back pops to the tab Settings was opened from.
    composable(Routes.SETTINGS) { SettingsScreen(onBack = { navController.popBackStack() }) }
}
