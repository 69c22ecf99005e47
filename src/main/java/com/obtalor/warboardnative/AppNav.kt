package com.obtalor.warboardnative

import android.app.Application
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay

@Composable
fun AppNav(application: Application) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route

    // Keyed on application, so recomposition reuses one factory, and all three view models below
    // are built by it.
    val factory = remember(application) { WarboardVMFactory(application) }
    val dashboardVM: DashboardViewModel = viewModel(factory = factory)
    val warRoomVM: WarRoomViewModel = viewModel(factory = factory)
    val ocVM: OcViewModel = viewModel(factory = factory)

    // Poll DeepLinkBus for a pending tab and navigate the NavHost to it.
    LaunchedEffect(Unit) {
        while (true) {
            val pending = DeepLinkBus.pendingTab
            if (pending != null) {
                // launchSingleTop keeps a repeated request for the top destination from stacking a
                // second copy of it.
                if (pending != currentRoute) navController.navigate(pending) { launchSingleTop = true }
                // Clearing the tab after handling it means each request navigates at most once;
                // the next poll sees null and does nothing.
                DeepLinkBus.pendingTab = null
            }
            // A pending tab waits up to about 200 ms before it is acted on.
            delay(200)
        }
    }

    // Ping the last-action endpoint every two minutes while an API key is saved.
    LaunchedEffect(Unit) {
        while (true) {
            val snapshot = Prefs.snapshot(application.applicationContext)
            if (snapshot.first.isNotBlank()) {
                TornApi.pingLastAction(snapshot.first)
            }
            delay(120_000)
        }
    }

    // Every minute, while an API key is saved and auth succeeds, fetch the
    // user's own bars and recent attacks and report them to the Warboard API.
    LaunchedEffect(Unit) {
        while (true) {
            // The first snapshot value is the API key; the second is the Warboard server's base URL.
            val (apiKey, base) = Prefs.snapshot(application.applicationContext)
            if (apiKey.isNotBlank()) {
                // A null auth skips this cycle's reports, and the next pass retries a minute
                // later.
                val auth = AuthRepository.ensureAuth(application.applicationContext)
                if (auth != null) {
                    val dash = TornApi.fetchDashboard(apiKey)
                    // Bars are reported only for a fetched dashboard without an error; attacks are
                    // still fetched either way.
                    if (dash != null && dash.error == null) {
                        WarboardApi.reportMyBars(base, auth.token, dash)
                    }
                    val recentAttacks = TornApi.fetchMyAttacksRaw(apiKey)
                    if (!recentAttacks.isNullOrBlank()) {
                        WarboardApi.reportMyAttacks(base, auth.token, recentAttacks)
                    }
                }
            }
            // The delay follows the requests, so each cycle lasts 60 s plus their run time.
            delay(60_000)
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                AppNavBottomBarContent(currentRoute, navController)
            }
        },
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Routes.DASHBOARD,
            modifier = Modifier.padding(innerPadding),
        ) {
            AppNavGraph(dashboardVM, navController, warRoomVM, ocVM)
        }
    }
}
