/*
 * Builds the OC screen: a scaffold whose top bar holds the view model's actions and, for admins
 * only, a Bank/Members tab row, with the chosen panel below. On entry, one effect decides admin
 * status from the auth record and the broadcast roles. A second effect turns each new status
 * message into a snackbar. The vault panel collects the balance and request flows, submits
 * requests through the view model and, for admins, lists the queue. The members panel renders one
 * row per player, with bar stripes, a freshness label and countdowns formatted by shortDur.
 */
package com.obtalor.warboardnative

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── OC scaffolding ────────────────────────────────────────────────────
// Vault panel for everyone; admins additionally get a Members sub-tab
// with the member-bars grid and see the full vault request queue.
// Without an API key the screen shows a "set an API key in Settings"
// empty state.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OcScreen(vm: OcViewModel) {
    // The context serves both the auth lookup and the preferences snapshot in the admin check
    // below.
    val ctx = LocalContext.current
    val hasKey by vm.hasApiKey.collectAsState()
    // 0 = Bank, 1 = Members (when admin)
    var subTab by remember { mutableIntStateOf(0) }

    // Remembered so the same host survives recompositions and the status effect shows snackbars on
    // the instance the Scaffold displays.
    val snackbar = remember { SnackbarHostState() }
    val statusMsg by vm.statusMessage.collectAsState()

    // Owners count as admin; otherwise the faction position must match
    // one of the broadcast roles. No auth means member. Runs once per
    // OC screen visit.
    var isAdmin by remember { mutableStateOf(false) }
    // Keyed on Unit, so recomposition never reruns it. isAdmin stays false until the lookup
    // finishes, so the Members tab and the admin queue only appear once the check passes.
    LaunchedEffect(Unit) {
        val auth = AuthRepository.ensureAuth(ctx)
        if (auth == null) { isAdmin = false; return@LaunchedEffect }
        if (auth.isOwner) { isAdmin = true; return@LaunchedEffect }
        // Broadcast-roles lookup — caller position must match one of
        // the roles to count as management.
        val (_, apiBase) = Prefs.snapshot(ctx)
        val roles = WarboardApi.fetchBroadcastRoles(apiBase, auth.token)
        // The match ignores case, so position "Leader" matches role "leader". An empty position is
        // never admin, even if the roles list holds an empty string.
        isAdmin = auth.factionPosition.lowercase().isNotEmpty() &&
                  roles.any { it.lowercase() == auth.factionPosition.lowercase() }
    }
    // Keyed on the message, so each new value restarts the effect. showSnackbar suspends until the
    // snackbar is dismissed or times out, and only then is clearStatus called. If a newer message
    // arrives first, this run is cancelled before it clears.
    LaunchedEffect(statusMsg) {
        val m = statusMsg
        if (m != null) { snackbar.showSnackbar(m); vm.clearStatus() }
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {},
                    actions = {
                        OcScreenTopBarActions(vm).invoke(this)
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
                )
                // Sub-tab row sits under the TopAppBar. Members tab is
                // admin gated: non-admins only see Bank.
                if (isAdmin) {
                    // Selection follows the local subTab. Each SubTab callback just writes the
                    // index, which recomposes the content switch below.
                    TabRow(selectedTabIndex = subTab,
                           containerColor = MaterialTheme.colorScheme.surface) {
                        SubTab(0, "Bank",    subTab) { subTab = 0 }
                        SubTab(1, "Members", subTab) { subTab = 1 }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Without a key, neither panel is composed, so their flows are not collected.
            if (!hasKey) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Set your Torn API key in Settings.",
                         color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
                }
            } else {
                when (subTab) {
                    0 -> VaultPanel(vm, isAdmin = isAdmin)
                    // The fallback covers a subTab of 1 while isAdmin is false, so a non-admin
                    // never reaches the members grid.
                    1 -> if (isAdmin) MembersPanel(vm)
                          else VaultPanel(vm, isAdmin = false)
                }
            }
        }
    }
}

// ─── Member-bars grid ──────────────────────────────────────────────────

@Composable
private fun MembersPanel(model: OcViewModel) {
    val members by model.members.collectAsState()
    // An empty list shows the placeholder and returns before the LazyColumn is built.
    if (members.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("No member-bars data yet — wait a poll cycle.",
                 color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                 fontSize = 12.sp)
        }
        return
    }

    // Read once per composition of this panel, so every row measures its age against the same
    // instant. Ages only change when the panel recomposes, for example when the members flow
    // emits.
    val nowMs = System.currentTimeMillis()
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Keying by playerId keeps each row's identity when the list reorders. LazyColumn requires
        // the keys to be unique.
        items(members, key = { it.playerId }) { m ->
            MemberRow(m, nowMs)
        }
    }
}

@Composable
internal fun MemberRow(bars: MemberBars, nowMs: Long) {
    val ctx = LocalContext.current
    // Whole minutes, truncated: a 450,000 ms gap gives 7. An updatedAt ahead of nowMs clamps to 0
    // instead of going negative.
    val ageMin = ((nowMs - bars.updatedAt) / 60_000).coerceAtLeast(0)
    // Under 5 minutes picks the first colour, 5 to 29 the second, and 30 or more a muted text
    // colour.
    val ageColor = when {
        ageMin < 5  -> Color(0xFF22C55E)  // fresh
        ageMin < 30 -> Color(0xFFFACC15)  // getting stale
        else        -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
    }
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable { TornLinks.open(ctx, TornLinks.profile(bars.playerId)) }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(bars.playerName,
                 modifier = Modifier.weight(1f),
                 color = MaterialTheme.colorScheme.onSurface,
                 fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Ages below one minute, including clamped future timestamps, read "now".
            Text(if (ageMin < 1) "now" else "${ageMin}m",
                 color = ageColor, fontSize = 10.sp)
        }
        BarStripe("E", bars.energy,    Color(0xFF22D3EE))
        BarStripe("N", bars.nerve,     Color(0xFFEF4444))
        BarStripe("H", bars.happy,     Color(0xFFFACC15))
        // Each bar array holds current at index 0 and maximum at index 1, as BarStripe reads it.
        // Life is drawn only when below its maximum.
        if (bars.life[0] < bars.life[1]) {
            BarStripe("L", bars.life, Color(0xFFA3E635))
        }
        // Mini status row — drug / medical / booster countdowns.
        val statusBits = mutableListOf<String>()
        // Each countdown appears only when positive and is narrowed to Int for shortDur. The row
        // is omitted when none apply.
        if (bars.drugSec > 0)     statusBits += "Drug ${shortDur(bars.drugSec.toInt())}"
        if (bars.medicalSec > 0)  statusBits += "Med ${shortDur(bars.medicalSec.toInt())}"
        if (bars.boosterSec > 0)  statusBits += "Boost ${shortDur(bars.boosterSec.toInt())}"
        if (statusBits.isNotEmpty()) {
            Text(statusBits.joinToString(" · "),
                 color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                 fontSize = 10.sp)
        }
    }
}

@Composable
private fun BarStripe(label: String, bar: IntArray, color: Color) {
    // Fill fraction: 75/150 gives 0.5. A maximum of 0 gives 0 instead of dividing by zero, and
    // 200/150 clamps to 1 so the fill never overflows the track.
    val frac = if (bar[1] > 0) (bar[0].toFloat() / bar[1]).coerceIn(0f, 1f) else 0f
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
             fontSize = 10.sp, modifier = Modifier.padding(end = 6.dp))
        // The translucent track takes the remaining row width; the inner box fills frac of it in
        // the solid colour.
        Box(modifier = Modifier.height(6.dp).weight(1f)
                .clip(RoundedCornerShape(3.dp))
                .background(color.copy(alpha = 0.18f))) {
            Box(modifier = Modifier.fillMaxWidth(frac).height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(color))
        }
        // The label shows the raw values, so an over-full bar still reads e.g. 200/150 while its
        // fill stops at full.
        Text("${bar[0]}/${bar[1]}",
             color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
             fontSize = 9.sp, modifier = Modifier.padding(start = 6.dp))
    }
}

// ─── Vault panel (request + admin queue) ───────────────────────────────

@Composable
private fun VaultPanel(model: OcViewModel, isAdmin: Boolean) {
    val requests by model.vaultRequests.collectAsState()
    val balance  by model.vaultBalance.collectAsState()
    // Form state is remembered locally, so the amount and target toggle reset whenever VaultPanel
    // leaves composition, such as on a tab switch.
    var amountText by remember { mutableStateOf("") }
    var targetOnline by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Submit-form. Always visible.
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The first $ is a literal dollar sign and the second starts the template, so the
                // balance prints with a leading dollar.
                Text("Vault: $${formatMoney(balance)}",
                     color = MaterialTheme.colorScheme.onSurface,
                     fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(0.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Non-digit characters are dropped as typed or pasted, so "1,000" becomes "1000".
                // The field can still be empty.
                OutlinedTextField(
                    value = amountText, onValueChange = { amountText = it.filter { c -> c.isDigit() } },
                    placeholder = { Text("Amount") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
                // Max fills the field with the current balance as plain digits.
                OutlinedButton(onClick = { amountText = balance.toString() },
                               content = { Text("Max") })
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Toggles between the two targets the submit step sends: "online" when set,
                // otherwise "both".
                OutlinedButton(
                    onClick = { targetOnline = !targetOnline },
                    modifier = Modifier.weight(1f),
                    content = { Text(if (targetOnline) "Online only" else "Anytime", fontSize = 11.sp) },
                )
                // Empty text, or digits too long for a Long, fail toLongOrNull, and an amount of 0
                // is rejected. In those cases nothing is sent and the text stays. The field clears
                // only after a submit.
                Button(
                    onClick = {
                        val amt = amountText.toLongOrNull() ?: return@Button
                        if (amt <= 0L) return@Button
                        model.submitVaultRequest(amt, if (targetOnline) "online" else "both")
                        amountText = ""
                    },
                    modifier = Modifier.weight(1f),
                    content = { Text("Request") },
                )
            }
        }

        // Non-admins get only the hint; the request queue is never shown to them.
        if (!isAdmin) {
            Text("Your request goes to the bankers — they'll see it in their Faction tab.",
                 color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                 fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
        } else {
            // Admins see the request queue.
            if (requests.isEmpty()) {
                Text("No pending vault requests.",
                     color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                     fontSize = 12.sp)
            } else {
                // weight(1f) gives the list the height left in the column, so it scrolls instead
                // of pushing past the screen.
                LazyColumn(modifier = Modifier.weight(1f),
                           verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Items go by index, keyed by request id, which must be unique.
                    // VaultPanelItemContent returns a lambda invoked with the item scope and the
                    // index.
                    items(requests.size, key = { requests[it].id }) { i ->
                        VaultPanelItemContent(requests, model).invoke(this, i)
                    }
                }
            }
        }
    }
}

/**
 * Renders one queued request: requester and amount on the left, a Send button that copies the
 * amount and claims, and a Cancel button. Both actions come from the caller.
 */
@Composable
internal fun VaultRequestRow(r: VaultRequest, onClaim: () -> Unit, onCancel: () -> Unit) {
    val ctx = LocalContext.current
    // Computed from the wall clock at composition, so the "m ago" label only advances when the row
    // recomposes. Future timestamps clamp to 0.
    val ageMin = ((System.currentTimeMillis() - r.createdAt) / 60_000).coerceAtLeast(0)
    // Layout: name + amount at top, time age + target as muted
    // sub-line, Send / Cancel buttons grouped on the right. The
    // Send button copies the request amount to the user's
    // clipboard and opens Torn's faction controls page so the
    // exact sum can be pasted instead of re-typed.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f).clickable {
                // Tapping the name column, not the buttons, opens the requester's profile.
                TornLinks.open(ctx, TornLinks.profile(r.requesterId))
            },
            verticalArrangement = Arrangement.Top,
        ) {
            Text(r.requesterName,
                 color = MaterialTheme.colorScheme.onSurface,
                 fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                Text("$${formatMoney(r.amount)}",
                     color = MaterialTheme.colorScheme.primary,
                     fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text("${ageMin}m ago",
                     color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                     fontSize = 10.sp)
                // Only the exact value "online" reads "online only" in muted text. Any other
                // value, including "both", reads "anytime" in green.
                Text(if (r.target == "online") "online only" else "anytime",
                     color = if (r.target == "online") MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
                              else Color(0xFF22C55E),
                     fontSize = 10.sp)
            }
        }
        // Send first puts the amount on the clipboard as plain digits, then calls onClaim, then
        // opens the faction controls page, so the sum is ready to paste when the page loads.
        Button(
            onClick = {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("amount", r.amount.toString()))
                onClaim()
                TornLinks.open(ctx, "https://www.obtalor.com/factions.php?step=your#/tab=controls")
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
            content = { Text("Send") },
        )
        // Cancel hands its click straight to the caller's onCancel, with no confirmation.
        OutlinedButton(onClick = onCancel, content = { Text("Cancel") })
    }
}

// ─── Helpers ───────────────────────────────────────────────────────────

internal fun shortDur(sec: Int): String {
    // Splits seconds into days, hours and minutes, dropping leftover seconds, and shows the two
    // largest units. 90,061 gives "1d 1h", 3,720 gives "1h 2m", and 59 gives "0m".
    val d = sec / 86400; val h = (sec % 86400) / 3600; val m = (sec % 3600) / 60
    return when { d > 0 -> "${d}d ${h}h"; h > 0 -> "${h}h ${m}m"; else -> "${m}m" }
}
