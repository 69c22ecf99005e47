package com.obtalor.warboardnative

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ─── War tab ───────────────────────────────────────────────────────────
// The war card, the shout bar, next-up and target lists with calls, enemy
// stats and travel per target, both heatmaps, the scout report and, once
// the war has ended, the post-war report; the war chat sits below.

@Composable
fun WarRoomScreen(vm: WarRoomViewModel) {
    val state by vm.state.collectAsState()
    val shoutResult by vm.shoutResult.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(shoutResult) {
        // Shown once, then cleared.
        val m = shoutResult
        if (m != null) { snackbar.showSnackbar(m); vm.clearShoutResult() }
    }
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            when (val s = state) {
                WarRoomUiState.NoApiKey -> MutedLine("Set your Torn API key in Settings.")
                WarRoomUiState.NoFaction -> MutedLine("You are not in a faction.")
                WarRoomUiState.NoWar -> MutedLine("No active war.")
                WarRoomUiState.Loading -> MutedLine("Loading…")
                is WarRoomUiState.Active -> Column(Modifier.fillMaxSize()) {
                    WarBody(vm, s.war, Modifier.weight(1f))
                    WarChat(s.war.warId, Modifier.fillMaxWidth().height(260.dp))
                }
            }
        }
    }
}

@Composable
private fun WarBody(vm: WarRoomViewModel, war: WarSnapshot, modifier: Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val poll by vm.poll.collectAsState()
    val fetchedAt by vm.fetchedAt.collectAsState()
    val enemyStats by vm.enemyStats.collectAsState()
    val travelInfo by vm.travelInfo.collectAsState()
    val heatmap by vm.heatmap.collectAsState()
    val ourHeatmap by vm.ourHeatmap.collectAsState()
    val chain by vm.chain.collectAsState()
    val chainTimeout by vm.chainTimeoutDeadlineMs.collectAsState()
    val chainCooldown by vm.chainCooldownDeadlineMs.collectAsState()
    val incoming by vm.incomingShout.collectAsState()
    var myFactionName by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { myFactionName = AuthRepository.ensureAuth(ctx)?.factionName }
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) { delay(1_000); nowMs = System.currentTimeMillis() } }

    val warOver = war.warEnded || poll?.warEnded == true
    var postWar by remember(war.warId) { mutableStateOf<JsonObject?>(null) }
    LaunchedEffect(war.warId, warOver) {
        if (!warOver) return@LaunchedEffect
        val auth = AuthRepository.ensureAuth(ctx) ?: return@LaunchedEffect
        val base = Prefs.snapshot(ctx).second
        postWar = runCatching { WarboardApi.fetchPostWarReport(base, auth.token, war.warId) }.getOrNull()
    }

    val targets = war.targets
    // Targets with a release time, soonest first.
    val nextUp = targets.filter { it.releaseAtMs > 0L }.sortedWith(compareBy(WarBodyRestTimer))
    // Once the war is over the buttons do nothing.
    val onCall: (EnemyTarget) -> Unit = if (warOver) WarBodyNoOpCall else { t -> vm.call(t, "call") }
    val onUncall: (EnemyTarget) -> Unit = if (warOver) WarBodyNoOpUncall else { t -> vm.call(t, "uncall") }
    val onDeal: (EnemyTarget) -> Unit = if (warOver) WarBodyNoOpDeal else { t -> vm.dealCall(t) }

    LazyColumn(
        modifier = modifier.padding(horizontal = 12.dp),
        contentPadding = PaddingValues(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item {
            WarBodyItemContent(
                poll, war, fetchedAt, nowMs, myFactionName,
                onlineCount = targets.count { it.activity.equals("online", ignoreCase = true) },
                totalCount = targets.size,
                directChain = chain,
                directChainTimeoutDeadline = chainTimeout,
                directChainCooldownDeadline = chainCooldown,
            )
        }
        postWar?.let { report -> item { PostWarPanel(report, PostWarDismiss(scope) { postWar = null }) } }
        item { ShoutBar(vm, incoming) }
        if (nextUp.isNotEmpty()) item { SectionTitle("Next up") }
        items(
            nextUp.size,
            key = WarBodyItemKey({ "next-${it.id}" }, nextUp),
            contentType = WarBodyContentType(WarBodyNoContentType, nextUp),
        ) { i -> WarBodyNextUpItem(nextUp, warOver, enemyStats, travelInfo, nowMs, onCall).invoke(this, i) }
        item { SectionTitle("Targets") }
        items(
            targets.size,
            key = WarBodyItemKey({ it.id }, targets),
            contentType = WarBodyContentType(WarBodyNoContentType, targets),
        ) { i ->
            WarBodyTargetItem(targets, warOver, enemyStats, travelInfo, nowMs, onCall, onUncall, onDeal)
                .invoke(this, i)
        }
        item { HeatmapTable("Enemy heatmap", heatmap) }
        item { HeatmapTable("Our heatmap", ourHeatmap) }
        item { ScoutPanel(vm) }
    }
}

// ─── Shout bar ─────────────────────────────────────────────────────────

@Composable
private fun ShoutBar(vm: WarRoomViewModel, incoming: WarRoomViewModel.IncomingShout?) {
    var text by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (incoming != null) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFFFACC15).copy(alpha = 0.15f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("📣 ${incoming.senderName ?: "Shout"}: ${incoming.message}",
                     modifier = Modifier.weight(1f),
                     color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp)
                TextButton(onClick = ClearIncomingShoutHandler(vm)) { Text("Dismiss") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f),
                              placeholder = { Text("Shout to the faction") }, singleLine = true)
            Button(onClick = { vm.sendShout(text); text = "" }, enabled = text.isNotBlank()) { Text("Shout") }
        }
    }
}

// ─── Heatmaps ──────────────────────────────────────────────────────────

/** Rows are the outer keys, columns the inner keys; each cell shows its win rate. */
@Composable
private fun HeatmapTable(title: String, cells: Map<Int, Map<Int, HeatmapCell>>) {
    if (cells.isEmpty()) return
    val cols = cells.values.flatMap { it.keys }.distinct().sorted()
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
        .background(MaterialTheme.colorScheme.surface).padding(horizontal = 10.dp, vertical = 8.dp)) {
        SectionTitle(title)
        Row { Cell(""); cols.forEach { Cell("$it") } }
        cells.keys.sorted().forEach { r ->
            Row { Cell("$r"); cols.forEach { c -> Cell(cells[r]?.get(c)?.let { "${it.winRate}%" } ?: "") } }
        }
    }
}

@Composable
private fun RowScope.Cell(text: String) =
    Text(text, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f), fontSize = 10.sp)

// ─── Scout report ──────────────────────────────────────────────────────

@Composable
private fun ScoutPanel(vm: WarRoomViewModel) {
    val report by vm.scoutReport.collectAsState()
    val loading by vm.scoutLoading.collectAsState()
    val error by vm.scoutError.collectAsState()
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
        .background(MaterialTheme.colorScheme.surface).padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Scout report", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface,
                 fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            if (loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else OutlinedButton(onClick = { vm.loadScoutReport() }) { Text("Load") }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 11.sp) }
        val r = report ?: return@Column
        Text("Win probability ${r.winProbability}%", fontSize = 16.sp, fontWeight = FontWeight.Bold,
             color = if (r.winProbability >= 50) Color(0xFF22C55E) else MaterialTheme.colorScheme.error)
        r.winReasoning.forEach { Line("• $it") }
        listOf("Us" to r.our, "Enemy" to r.enemy).forEach { (label, s) ->
            val t = s.tiers
            Line("$label: ${s.factionName} · ${s.members} members · S ${t.s} A ${t.a} B ${t.b} C ${t.c} D ${t.d}" +
                 " · ${s.online} online, ${s.idle} idle, ${s.offline} offline")
        }
        if (r.matchups.isNotEmpty()) SectionTitle("Matchups")
        r.matchups.forEach { m ->
            Line("#${m.rank} ${m.ours?.let { "${it.name} ${it.statsFormatted}" } ?: "—"} vs " +
                 "${m.theirs?.let { "${it.name} ${it.statsFormatted}" } ?: "—"} · ${m.advantage}")
        }
        SectionTitle("Safe hits")
        Line("We can hit ${r.safeHits.ourCanHitPct}% · enemy farmable ${r.safeHits.enemyFarmablePct}%")
        r.safeHits.thresholds.forEach { Line("${it.label} (${it.desc}): ${it.ourCount} / ${it.enemyFarmable}") }
        val plan = r.battlePlan ?: return@Column
        SectionTitle("Battle plan · ${plan.warPhase}")
        listOf("Opening" to plan.opening, "Mid-war" to plan.midWar, "Endgame" to plan.endgame).forEach { (label, p) ->
            if (p != null) {
                Line("$label: ${p.description}")
                if (p.targets.isNotEmpty()) Line("  Targets: ${p.targets.joinToString { it.name }}")
                if (p.ourPlayers.isNotEmpty()) Line("  Ours: ${p.ourPlayers.joinToString { it.name }}")
            }
        }
        if (plan.keyPermaTargets.isNotEmpty()) Line("Key perma targets: ${plan.keyPermaTargets.joinToString { it.name }}")
        if (plan.ignore.isNotEmpty()) Line("Ignore: ${plan.ignore.joinToString { it.name }}")
    }
}

// ─── Post-war report ───────────────────────────────────────────────────

@Composable
private fun PostWarPanel(report: JsonObject, onClose: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
        .background(MaterialTheme.colorScheme.surface).padding(horizontal = 10.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Post-war report", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface,
                 fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = onClose) { Text("Close") }
        }
        report.forEach { (k, v) -> Line("$k: ${(v as? JsonPrimitive)?.content ?: v.toString()}") }
    }
}

// ─── Target rows ───────────────────────────────────────────────────────

@Composable
internal fun TargetRow(
    target: EnemyTarget,
    bs: Long?,
    travel: TravelInfo?,
    nowMs: Long,
    onCall: (EnemyTarget) -> Unit,
    onUncall: (EnemyTarget) -> Unit,
    onDeal: (EnemyTarget) -> Unit,
) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
        .background(MaterialTheme.colorScheme.surface).padding(horizontal = 10.dp, vertical = 8.dp)) {
        TargetLines(target, bs, travel, nowMs)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val caller = target.calledByName
            if (caller == null) {
                Button(onClick = { onCall(target) }) { Text("Call") }
                OutlinedButton(onClick = { onDeal(target) }) { Text("Deal") }
            } else {
                Text("${if (target.isDeal) "Deal" else "Called"} by $caller", Modifier.weight(1f),
                     color = Color(0xFFFACC15), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                OutlinedButton(onClick = { onUncall(target) }) { Text("Uncall") }
            }
        }
    }
}

@Composable
internal fun NextUpRow(
    target: EnemyTarget,
    bs: Long?,
    travel: TravelInfo?,
    nowMs: Long,
    onCall: (EnemyTarget) -> Unit,
) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
        .background(MaterialTheme.colorScheme.surface).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { TargetLines(target, bs, travel, nowMs) }
        if (target.calledByName == null) TextButton(onClick = { onCall(target) }) { Text("Call") }
    }
}

/** Name, level and activity; status with its countdown and the enemy's stats; travel. */
@Composable
private fun TargetLines(target: EnemyTarget, bs: Long?, travel: TravelInfo?, nowMs: Long) {
    val activityColor = when (target.activity.lowercase()) {
        "online" -> Color(0xFF22C55E)
        "idle" -> Color(0xFFFACC15)
        else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("${target.name} [${target.level}]", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface,
             fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(target.activity, color = activityColor, fontSize = 11.sp)
    }
    val left = if (target.releaseAtMs > 0L) ((target.releaseAtMs - nowMs) / 1000L).coerceAtLeast(0L) else 0L
    Line(listOfNotNull(target.status, formatDur(left.toInt()).takeIf { left > 0L },
                       bs?.let { "BS ${formatMoney(it)}" }).joinToString(" · "))
    if (travel != null) Line("✈ ${travel.description.ifBlank { travel.destination }}" +
                             if (travel.seconds > 0) " · ${formatDur(travel.seconds)}" else "")
}

@Composable
private fun SectionTitle(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

@Composable
private fun Line(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f), fontSize = 11.sp)

@Composable
private fun MutedLine(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))

// ─── Helpers ───────────────────────────────────────────────────────────

/** Sort key of the next-up list: the release time, targets without one last. */
internal fun targetTimer(target: EnemyTarget): Long =
    if (target.releaseAtMs > 0L) target.releaseAtMs else Long.MAX_VALUE

/** 3725 s is "1h 02m", 125 s "2m 05s", 42 s "42s". */
internal fun formatDur(sec: Int): String {
    val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
    return when { h > 0 -> "%dh %02dm".format(h, m); m > 0 -> "%dm %02ds".format(m, s); else -> "${s}s" }
}
