/*
 * Decides whether the wrapped app UI may appear by checking a stored key and base value with
 * WarboardApi before showing anything else. AuthGate combines the two preference flows, turns each
 * authentication outcome into an AuthState, and picks a loading, settings, lock or network-error
 * screen from it. Only the Allowed state composes the wrapped content. A Retry tap runs the same
 * check again in a composition-scoped coroutine, writing to the same state the flow collector
 * uses. Denied and bad-key screens share LockScreen, while the network screen keeps its own
 * near-identical layout.
 */
package com.obtalor.warboardnative

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SignalWifiOff
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Torn API-key gate. Before any Warboard UI is shown the saved key is
 * authenticated: if it validates the real app appears, otherwise a lock or
 * error screen is shown instead.
 *
 * Subscribes to the saved-key flow so a key entered in Settings triggers a
 * re-authentication automatically.
 */
@Composable
fun AuthGate(
    application: Application,
    content: @Composable () -> Unit,
) {
    // The application context is used for both the preference flows and the retry snapshot.
    val context = application.applicationContext
    // Both the flow collector and the retry coroutine write this state, and whichever writes last
    // decides the screen.
    var state by remember { mutableStateOf<AuthState>(AuthState.Idle) }
    // This scope is tied to the composition, so a running retry is cancelled when AuthGate leaves
    // it.
    val scope = rememberCoroutineScope()

    // The Unit key starts the collector once per entry into composition, and recomposition does
    // not restart it.
    LaunchedEffect(Unit) {
        // Combine emits only after both flows have emitted, then on any change to either one.
        // distinctUntilChanged drops a pair equal to the previous one, so saving the same key and
        // base again does not trigger a second check.
        combine(
            Prefs.apiKeyFlow(context),
            Prefs.warboardBaseFlow(context),
        ) { key, base -> key to base }.distinctUntilChanged().collect { (key, base) ->
            if (key.isBlank()) {
                // isBlank is also true for whitespace-only keys, so a key of "  " shows settings
                // without any network call.
                state = AuthState.NoKey
                // This skips only the current pair, and collection carries on with later
                // emissions.
                return@collect
            }
            // Collect handles one pair at a time, so a key changed during this call is checked
            // only after it returns.
            state = AuthState.Checking
            // Each outcome maps to the AuthState of the same name, and its message is passed on to
            // the matching screen.
            when (val outcome = WarboardApi.authenticateOutcome(base, key)) {
                is WarboardApi.AuthOutcome.Success -> state = AuthState.Allowed
                is WarboardApi.AuthOutcome.Denied -> state = AuthState.Denied(outcome.message)
                is WarboardApi.AuthOutcome.BadKey -> state = AuthState.BadKey(outcome.message)
                is WarboardApi.AuthOutcome.Network -> state = AuthState.Network(outcome.message)
            }
        }
    }

    // Idle only lasts until the flow's first emission. After that, every state comes from an auth
    // outcome, a blank key or the bad-key screen's Settings gear.
    when (val s = state) {
        // If a later key change fails, the content leaves composition and a lock, settings or
        // error screen takes its place.
        AuthState.Allowed -> content()
        AuthState.Idle, AuthState.Checking -> LoadingScreen()
        // The settings screen stands in for the app until a non-blank key arrives through the
        // flow.
        AuthState.NoKey -> NoKeyScreen()
        is AuthState.Denied -> DeniedScreen(s.message)
        // Settings is the no-key screen; saving another key there re-authenticates via the flow.
        is AuthState.BadKey -> BadKeyScreen(s.message) { state = AuthState.NoKey }
        is AuthState.Network -> NetworkErrorScreen(s.message) {
            // Re-check the saved key from a one-off snapshot of the stored prefs
            scope.launch {
                // Setting Checking first swaps the network screen for the spinner, so Retry cannot
                // be tapped again while this check runs.
                state = AuthState.Checking
                // The flow will not emit again for unchanged values, so Retry reads the current
                // values directly.
                val (key, base) = Prefs.snapshot(context)
                if (key.isBlank()) {
                    state = AuthState.NoKey
                    return@launch
                }
                // This uses the same outcome-to-state mapping as the flow collector.
                when (val out = WarboardApi.authenticateOutcome(base, key)) {
                    is WarboardApi.AuthOutcome.Success -> state = AuthState.Allowed
                    is WarboardApi.AuthOutcome.Denied -> state = AuthState.Denied(out.message)
                    is WarboardApi.AuthOutcome.BadKey -> state = AuthState.BadKey(out.message)
                    is WarboardApi.AuthOutcome.Network -> state = AuthState.Network(out.message)
                }
            }
        }
    }
}

@Composable
private fun LoadingScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Spacer(Modifier.height(12.dp))
            // The caption is drawn at 70% of the surface text colour's alpha.
            Text("Authorising…", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
        }
    }
}

@Composable
private fun NoKeyScreen() {
    // The settings screen's callback does nothing here, so leaving this state depends on the key
    // flow emitting a new non-blank key.
    SettingsScreen({})
}

@Composable
private fun DeniedScreen(message: String) {
    // No onSettings is passed, so a denied user gets no gear and no route to settings from this
    // screen.
    LockScreen(
        icon = Icons.Filled.Lock,
        iconTint = Color(0xFFEF4444),
        title = "Access Denied",
        body = message,
        footnote = "Warboard is restricted to faction members. " +
            "If you think this is a mistake, contact SampleLeader.",
    )
}

@Composable
private fun BadKeyScreen(message: String, onSettings: () -> Unit) {
    // Passing onSettings adds the gear, and tapping it moves AuthGate to NoKey, which shows
    // settings.
    LockScreen(
        icon = Icons.Filled.VpnKey,
        iconTint = Color(0xFFF97316),
        title = "Couldn't Authenticate",
        body = message,
        footnote = "Open Settings (gear icon) and re-enter your Torn API key.",
        onSettings = onSettings,
    )
}

@Composable
private fun NetworkErrorScreen(message: String, onRetry: () -> Unit) {
    // The network screen uses the same orange as the bad-key screen.
    val tint = Color(0xFFF97316)
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.SignalWifiOff, contentDescription = null, modifier = Modifier.padding(8.dp), tint = tint)
            Spacer(Modifier.height(8.dp))
            Text("Network Error", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(message, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            // This is the AuthGate lambda that sets Checking and authenticates again from a
            // snapshot.
            Button(onClick = onRetry) { Text("Retry") }
        }
    }
}

/**
 * Shared layout for the lock states; only the bad-key screen passes [onSettings], which adds a
 * Settings gear. The network error screen has a Retry button, so it uses its own layout.
 */
@Composable
private fun LockScreen(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    body: String,
    footnote: String,
    onSettings: (() -> Unit)? = null,
) {
    // The 24dp padding keeps long messages away from the screen edges.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = null, modifier = Modifier.padding(8.dp), tint = iconTint)
            Spacer(Modifier.height(8.dp))
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(body, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            // The footnote is dimmer than the body text, at 45% alpha against 70%.
            Text(footnote, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f), fontSize = 11.sp)
            // The gear is drawn last, below the footnote, and only when a callback is given.
            onSettings?.let { IconButton(onClick = it) { Icon(Icons.Filled.Settings, contentDescription = "Settings") } }
        }
    }
}
