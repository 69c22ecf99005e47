package com.obtalor.warboardnative

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// ─── Status (dashboard) tab ────────────────────────────────────────────
// The player's own status from the game API, polled by DashboardViewModel,
// with refresh and settings in the top bar.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(vm: DashboardViewModel, onOpenSettings: () -> Unit) {
    val state by vm.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Status") },
                actions = { DashboardTopBarActions(vm, onOpenSettings)(this) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            when (val s = state) {
                DashboardUiState.NoApiKey -> MutedText("Set your Torn API key in Settings.")
                DashboardUiState.Loading -> MutedText("Loading…")
                is DashboardUiState.ApiError -> ErrorRetry(s.message, DashboardApiErrorRetry(vm))
                is DashboardUiState.NetworkError -> ErrorRetry(s.message, DashboardNetworkErrorRetry(vm))
                is DashboardUiState.Ready -> DashboardBody(vm, s.snapshot)
            }
        }
    }
}

/** Icon content of the top bar's refresh button. */
internal fun dashboardRefreshIcon(): @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
}

/** Icon content of the top bar's settings button. */
internal fun dashboardSettingsIcon(): @Composable () -> Unit = {
    Icon(Icons.Filled.Settings, contentDescription = "Settings")
}

@Composable
private fun MutedText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
}

@Composable
private fun ErrorRetry(message: String, onRetry: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally,
           verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        Button(onClick = onRetry, content = { Text("Retry") })
    }
}

// ─── Ready: the snapshot and the faction chain ─────────────────────────

@Composable
private fun DashboardBody(vm: DashboardViewModel, s: DashboardSnapshot) {
    val chain by vm.chainCurrent.collectAsState()
    val milestone by vm.chainNextMilestone.collectAsState()
    val timeoutAt by vm.chainTimeoutDeadlineMs.collectAsState()
    val cooldownAt by vm.chainCooldownDeadlineMs.collectAsState()
    // The chain countdowns run from their deadlines, so the clock ticks each second.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) { delay(1000); nowMs = System.currentTimeMillis() }
    }
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
    val status = statusInfo(s)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(s.playerName, color = MaterialTheme.colorScheme.onSurface,
             fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(listOfNotNull(s.factionName, s.factionPosition).joinToString(" · "),
             color = muted, fontSize = 12.sp)
        val until = if (s.statusSecondsLeft > 0) " · ${shortDur(s.statusSecondsLeft.toInt())}" else ""
        Text("${status.icon} ${status.text}$until", color = status.color,
             fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        BarLine("Energy", s.energy, Color(0xFF22D3EE))
        BarLine("Nerve", s.nerve, Color(0xFFEF4444))
        BarLine("Happy", s.happy, Color(0xFFFACC15))
        BarLine("Life", s.life, Color(0xFFA3E635))
        Text("Drug ${shortDur(s.drugSeconds.toInt())} · Medical ${shortDur(s.medicalSeconds.toInt())}" +
             " · Booster ${shortDur(s.boosterSeconds.toInt())}", color = muted, fontSize = 12.sp)
        s.travelDestination?.let {
            Text("✈ $it · ${shortDur(s.travelSecondsLeft.toInt())} left", color = muted, fontSize = 12.sp)
        }
        val breaksIn = ((timeoutAt - nowMs) / 1000L).coerceAtLeast(0L)
        val cooldown = ((cooldownAt - nowMs) / 1000L).coerceAtLeast(0L)
        Text("⛓ Chain $chain/$milestone", color = MaterialTheme.colorScheme.onSurface,
             fontSize = 13.sp, fontWeight = FontWeight.Bold)
        if (breaksIn > 0L) Text("breaks in ${formatDur(breaksIn.toInt())}", color = muted, fontSize = 11.sp)
        if (cooldown > 0L) Text("cooldown ${formatDur(cooldown.toInt())}", color = muted, fontSize = 11.sp)
    }
}

@Composable
private fun BarLine(label: String, bar: BarState, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = color, fontSize = 12.sp, modifier = Modifier.width(56.dp))
        LinearProgressIndicator(
            progress = { if (bar.maximum > 0) (bar.current.toFloat() / bar.maximum).coerceIn(0f, 1f) else 0f },
            modifier = Modifier.weight(1f), color = color,
        )
        Text("${bar.current}/${bar.maximum}", color = MaterialTheme.colorScheme.onSurface,
             fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

/** Icon, text and colour of the player's status state; the description when there is one. */
@Composable
private fun statusInfo(s: DashboardSnapshot): StatusInfo {
    val text = s.statusDescription.ifBlank { s.statusState }
    return when (s.statusState) {
        "Okay" -> StatusInfo("✅", text, Color(0xFF22C55E))
        "Hospital", "Jail", "Federal" -> StatusInfo("⛔", text, MaterialTheme.colorScheme.error)
        "Traveling", "Abroad" -> StatusInfo("✈", text, Color(0xFF22D3EE))
        else -> StatusInfo("⚠", text, Color(0xFFFACC15))
    }
}
