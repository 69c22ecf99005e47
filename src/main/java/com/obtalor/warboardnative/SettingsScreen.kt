/*
 * Builds the app's settings UI in Jetpack Compose: a main screen for the API key, server address,
 * chain pin, push switches, link handling and update checks, plus an admin block and a log dialog.
 * Each value lives in a remembered MutableState, and the holder object itself is passed to helpers
 * such as SaveSettingsClick, ChainPinToggle or saveWarTarget, so they can write results back and
 * trigger recomposition. Stored values are read once by LaunchedEffect blocks keyed on Unit, so
 * fields show defaults until those reads assign them. AdminSection draws nothing until
 * AuthRepository yields a user who is admin or owner. The log dialog switches between two texts
 * through one tab state string.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Top-level settings screen; onBack is only forwarded to the back icon in the app bar, and
 * navigation itself is left to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both the state holder and a delegated var are kept: the composable reads and writes through
    // the delegate, while the holder is what the click helpers receive so their writes reach the
    // same state.
    val apiKeyState = remember { mutableStateOf("") }; var apiKey by apiKeyState
    val baseUrlState = remember { mutableStateOf("") }; var baseUrl by baseUrlState
    val statusState = remember { mutableStateOf("") }; val status by statusState
    val pushPrefsState = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }; var pushPrefs by pushPrefsState

    // The Unit key never changes, so this load runs once while the screen stays in composition.
    // The fields stay empty until the assignments below run.
    LaunchedEffect(Unit) {
        // The snapshot pair is destructured as key then base URL; AdminSection reads the same pair
        // and uses only its second part as the server base.
        val (k, b) = Prefs.snapshot(context)
        apiKey = k
        baseUrl = b
        pushPrefs = PushPrefs.snapshot(context)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { SettingsBackIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Torn API key",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // PasswordVisualTransformation only masks what is drawn; apiKey still holds the plain
            // text that is saved.
            OutlinedTextField(
                value = apiKey,
                onValueChange = { apiKey = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("API key") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Warboard server",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The Uri keyboard type only changes the on-screen keyboard; the field accepts any
            // text and nothing here checks the URL.
            OutlinedTextField(
                value = baseUrl,
                onValueChange = { baseUrl = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Server URL") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Saves both fields trimmed. "Saved" only appears once the save returns.
                Button(onClick = SaveSettingsClick(scope, context, apiKeyState, baseUrlState, statusState)) { Text("Save") }
            }
            // An empty string hides the line. statusState is also handed to UpdateCheckTap, so
            // save and update-check messages share this one line and the latest write wins.
            if (status.isNotEmpty()) {
                Text(status, fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
            }

            Spacer(modifier = Modifier.height(16.dp))
            // Remembered inside the Column lambda and false until loadChainPinEnabled assigns it,
            // so the switch can flip on just after the first frame.
            val chainPinEnabledState = remember { mutableStateOf(false) }; val chainPinEnabled by chainPinEnabledState
            // A separate one-shot load keyed on Unit, independent of the main load above, writing
            // into the holder it is given.
            LaunchedEffect(Unit) { loadChainPinEnabled(context, chainPinEnabledState) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Chain timer pin",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        text = "Sticky notification with live war state",
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    )
                }
                // The switch shows chainPinEnabled, which is read-only here; only ChainPinToggle,
                // holding the same state object, can change what the switch displays.
                Switch(
                    checked = chainPinEnabled,
                    onCheckedChange = ChainPinToggle(scope, context, chainPinEnabledState),
                )
            }

            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Push notifications",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // One row per entry of ALL_TYPES, in that list's order; the rows read the map loaded
            // at startup.
            PushPrefs.ALL_TYPES.forEach { type ->
                // Types without a stored preference count as enabled.
                val enabled = pushPrefs[type] ?: true
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label comes from prettyTypeName, so only known keys get a friendly name.
                    Text(
                        prettyTypeName(type),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // Each row's toggle is built for its own type but receives the whole
                    // pushPrefsState, so it can replace the map that drives every row.
                    Switch(
                        checked = enabled,
                        onCheckedChange = PushPrefToggle(type, scope, pushPrefsState, context),
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
            // Defaults to true, so the in-app description below shows until loadLinkInApp reads
            // the stored choice.
            val openInAppState = remember { mutableStateOf(true) }; val openInApp by openInAppState
            LaunchedEffect(Unit) { loadLinkInApp(context, openInAppState) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Open Torn links in-app",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // The helper text follows the switch, so it always describes the option
                    // currently selected rather than the other one.
                    Text(
                        text = if (openInApp)
                            "Attack / profile links open in a Chrome Custom Tab — back arrow returns to warboard."
                        else
                            "Attack / profile links hand off to your default browser or PDA app.",
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    )
                }
                Switch(
                    checked = openInApp,
                    onCheckedChange = LinkInAppToggle(scope, openInAppState, context),
                )
            }

            Spacer(modifier = Modifier.height(8.dp))
            // AdminSection returns before emitting anything for users who are neither admin nor
            // owner, so for them this spacer is followed directly by the updates block.
            AdminSection()

            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Updates",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The version label is literal text and is not read from the installed package at
            // runtime.
            Text(
                text = "Current: 0.9.84 (build 99)",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
            // The update check writes into the same statusState as Save, so its result appears in
            // the status line above.
            Button(onClick = UpdateCheckTap(scope, context, statusState)) { Text("Check for updates") }
        }
    }
}

/**
 * Only "vault_request" has a friendly label; any other key is shown unchanged, e.g.
 * "vault_request" gives "Vault requests" and "abc" gives "abc".
 */
private fun prettyTypeName(t: String): String = when (t) {
    "vault_request" -> "Vault requests"
    else -> t
}

/**
 * Admin and owner tools. Several state pairs here are passed as holders to suspend helpers
 * launched in scope, which set the saving flags, field values and status.
 */
@Composable
private fun AdminSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // auth stays null until ensureAuth returns; while it is null the composable returns early
    // below and draws nothing.
    var auth by remember { mutableStateOf<CachedAuth?>(null) }
    var activeWarId by remember { mutableStateOf<String?>(null) }
    // currentTarget 0 means no war goal is set; the Current row and its Clear button only appear
    // for values above 0.
    val currentTargetState = remember { mutableStateOf(0) }; var currentTarget by currentTargetState
    val targetFieldState = remember { mutableStateOf("") }; var targetField by targetFieldState
    val rolesState = remember { mutableStateOf<List<String>>(emptyList()) }; var roles by rolesState
    val rolesFieldState = remember { mutableStateOf("") }; var rolesField by rolesFieldState
    val factionKeyFieldState = remember { mutableStateOf("") }; var factionKeyField by factionKeyFieldState
    val factionKeyStoredState = remember { mutableStateOf(false) }; var factionKeyStored by factionKeyStoredState
    val factionKeyLast4State = remember { mutableStateOf("") }; var factionKeyLast4 by factionKeyLast4State
    val savingTargetState = remember { mutableStateOf(false) }; val savingTarget by savingTargetState
    val savingFactionKeyState = remember { mutableStateOf(false) }; val savingFactionKey by savingFactionKeyState
    val savingRolesState = remember { mutableStateOf(false) }; val savingRoles by savingRolesState
    // Null hides the status line. This status is separate from SettingsScreen's and is shared by
    // every admin and owner action here.
    val statusState = remember { mutableStateOf<String?>(null) }; val status by statusState
    val loadingLogsState = remember { mutableStateOf(false) }; val loadingLogs by loadingLogsState
    val pm2OutState = remember { mutableStateOf("") }; val pm2Out by pm2OutState
    val pm2ErrState = remember { mutableStateOf("") }; val pm2Err by pm2ErrState
    val showLogsState = remember { mutableStateOf(false) }; var showLogs by showLogsState

    // Runs once: auth first, then a stop for non-admins, so an owner who is not an admin gets no
    // war, role or key data and sees only the logs button. Admins then load wars, the war goal,
    // roles and faction key status in that order within one coroutine.
    LaunchedEffect(Unit) {
        // A null result ends the load and leaves auth null, so the section stays hidden.
        val a = AuthRepository.ensureAuth(context) ?: return@LaunchedEffect
        auth = a
        if (!a.isAdmin) return@LaunchedEffect
        val (_, base) = Prefs.snapshot(context)
        val wars = WarboardApi.fetchWars(base, a.factionId, a.token)
        // The first war in the returned list is treated as the active one; an empty list leaves
        // activeWarId null, which selects the "No active war" text.
        activeWarId = wars.firstOrNull()?.warId
        activeWarId?.let { wid ->
            WarboardApi.fetchWarTarget(base, a.token, wid)?.let {
                currentTarget = it.value
                targetField = it.value.toString()
            }
        }
        roles = WarboardApi.fetchBroadcastRoles(base, a.token)
        // Joining with ", " turns e.g. ["leader", "co-leader"] into "leader, co-leader", a form
        // that splits back on commas when saved.
        rolesField = roles.joinToString(", ")
        fetchFactionKeyStatus(base, a.token)?.let {
            factionKeyStored = it.stored
            // A missing last4 becomes an empty string, which drops the masked suffix from the
            // stored label.
            factionKeyLast4 = it.last4 ?: ""
        }
    }

    // This early return must come after the LaunchedEffect above; placed earlier, the effect would
    // never be registered while auth is null, and auth could never be filled.
    val a = auth ?: return
    if (!a.isAdmin && !a.isOwner) return

    if (a.isAdmin) {
        Text(
            text = "Admin — Faction settings",
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurface,
        )

        // The elvis fires only when activeWarId is null: the let block ends with a Text call,
        // whose Unit result is not null, so both branches never render together.
        activeWarId?.let { wid ->
            Text(
                text = "Active war: #$wid",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Non-digits are dropped as typed, so "1,000" becomes "1000"; the field can still
                // be empty.
                OutlinedTextField(
                    value = targetField,
                    onValueChange = { targetField = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("War goal") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // The button is disabled while savingTarget is true, which stops a second save
                // from starting until saveWarTarget clears the flag it was given.
                Button(
                    onClick = {
                        scope.launch {
                            saveWarTarget(context, a, wid, savingTargetState, targetFieldState, currentTargetState, statusState)
                        }
                    },
                    enabled = !savingTarget,
                ) { Text(if (savingTarget) "Saving…" else "Set") }
            }
            if (currentTarget > 0) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // "%,d" groups digits by the default locale, e.g. 250000 shows as "250,000" in
                    // English locales.
                    Text(
                        text = "Current: ${"%,d".format(currentTarget)}",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    )
                    // Clearing sends 0; the goal shown changes only once the server accepts it.
                    TextButton(onClick = {
                        scope.launch {
                            // clearWarTarget is not given targetFieldState, so whatever is typed
                            // in the goal field stays there after a clear.
                            clearWarTarget(context, a, wid, savingTargetState, currentTargetState, statusState)
                        }
                    }) { Text("Clear") }
                }
            }
            Text(
                text = "Set 0 to clear and fall back to the auto-target.",
                fontSize = 10.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            )
        } ?: Text(
            text = "No active war — war goal editor available once a war starts.",
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        )

        Spacer(modifier = Modifier.height(8.dp))
        HorizontalDivider()
        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "Faction API key",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // The stored flag selects between two views: a masked stored label with Remove, or an
        // entry field with Save key.
        if (factionKeyStored) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With last4 "AB12" this reads "✓ Stored on server · ••••AB12"; with an empty
                // last4 only the first part shows.
                Text(
                    text = "✓ Stored on server" +
                        if (factionKeyLast4.isNotEmpty()) " · ••••$factionKeyLast4" else "",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = {
                        scope.launch {
                            removeFactionKey(context, a, savingFactionKeyState, factionKeyStoredState, factionKeyLast4State, statusState)
                        }
                    },
                    enabled = !savingFactionKey,
                ) { Text(if (savingFactionKey) "Removing…" else "Remove") }
            }
        } else {
            // Trimming on every change drops leading and trailing spaces from pasted keys before
            // the length check below sees them.
            OutlinedTextField(
                value = factionKeyField,
                onValueChange = { factionKeyField = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Faction API key") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Used by warboard for server-side faction polling. Validated against Torn before storing.",
                    fontSize = 10.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    modifier = Modifier.weight(1f),
                )
                // Save stays disabled until the trimmed key has at least 10 characters and no save
                // or remove is running, since both share savingFactionKey.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Only the last four characters are kept locally for the masked label,
                            // and the field is cleared once the server accepts the key.
                            saveFactionKey(context, a, savingFactionKeyState, factionKeyFieldState, factionKeyStoredState, factionKeyLast4State, statusState)
                        }
                    },
                    enabled = !savingFactionKey && factionKeyField.length >= 10,
                ) { Text(if (savingFactionKey) "Saving…" else "Save key") }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        HorizontalDivider()
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Broadcast roles",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // Multi-line raw text; nothing is parsed until Save roles is pressed.
        OutlinedTextField(
            value = rolesField,
            onValueChange = { rolesField = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Roles") },
            singleLine = false,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Comma-separated faction positions allowed to send shouts.",
                fontSize = 10.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                modifier = Modifier.weight(1f),
            )
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // The list is split on commas, trimmed, lowercased and blanks dropped.
                        saveBroadcastRoles(context, a, savingRolesState, rolesFieldState, rolesState, statusState)
                    }
                },
                enabled = !savingRoles,
            ) { Text(if (savingRoles) "Saving…" else "Save roles") }
        }
        // Shows the list last loaded or saved, not the unsaved text in the field.
        if (roles.isNotEmpty()) {
            Text(
                text = "Allowed: ${roles.joinToString(", ")}",
                fontSize = 10.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        }
    }

    // Checked independently of isAdmin, so a user who is both admin and owner sees both blocks.
    if (a.isOwner) {
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "Server logs (owner)",
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Button(
            onClick = {
                scope.launch {
                    // The dialog opens only after both out and err have been copied into state.
                    fetchPm2Logs(context, a, loadingLogsState, statusState, pm2OutState, pm2ErrState, showLogsState)
                }
            },
            enabled = !loadingLogs,
        ) { Text(if (loadingLogs) "Fetching…" else "View PM2 logs") }
    }

    // Shows whichever admin or owner action wrote status last.
    status?.let {
        Spacer(modifier = Modifier.height(4.dp))
        Text(it, fontSize = 11.sp, color = MaterialTheme.colorScheme.primary)
    }

    // fetchPm2Logs sets showLogs through its holder; dismissing only sets it false, so the fetched
    // texts stay in state.
    if (showLogs) {
        PM2LogsDialog(out = pm2Out, err = pm2Err, onDismiss = { showLogs = false })
    }
}

/**
 * The tab state is remembered inside the dialog, and the dialog leaves composition when showLogs
 * goes false, so each reopening starts on the "out" tab.
 */
@Composable
private fun PM2LogsDialog(out: String, err: String, onDismiss: () -> Unit) {
    val tabState = remember { mutableStateOf("out") }; val tab by tabState
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("PM2 logs") },
        text = {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both chips read the same tab string; each onClick helper holds tabState, so
                    // selecting one chip deselects the other.
                    FilterChip(
                        selected = tab == "out",
                        onClick = Pm2LogsTabOut(tabState),
                        label = { Text("out") },
                    )
                    FilterChip(
                        selected = tab == "err",
                        onClick = Pm2LogsTabErr(tabState),
                        label = { Text("err") },
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Height is bounded to 200–400 dp with its own scroll state, so long logs scroll
                // inside the dialog instead of stretching it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 200.dp, max = 400.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Monospace keeps columns in log lines aligned; the tab string picks which of
                    // the two texts is shown.
                    Text(
                        text = if (tab == "out") out else err,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
    )
}
