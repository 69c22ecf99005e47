package com.obtalor.warboardnative

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

class WarRoomViewModel(
    private val appContext: Context,
) : ViewModel() {

    data class IncomingShout(val message: String, val senderName: String?)

    private val _state = MutableStateFlow<WarRoomUiState>(WarRoomUiState.NoApiKey)
    val state: StateFlow<WarRoomUiState> = _state.asStateFlow()

    private val _poll = MutableStateFlow<WarPoll?>(null)
    val poll: StateFlow<WarPoll?> = _poll.asStateFlow()

    /** Wall-clock ms of the most recent wars fetch (0 = never). */
    private val _fetchedAt = MutableStateFlow(0L)
    val fetchedAt: StateFlow<Long> = _fetchedAt.asStateFlow()

    private val _enemyStats = MutableStateFlow<Map<String, Long>>(emptyMap())
    val enemyStats: StateFlow<Map<String, Long>> = _enemyStats.asStateFlow()
    /** The war whose enemy stats [_enemyStats] holds. */
    private var enemyStatsWarId: String? = null

    private val _travelInfo = MutableStateFlow<Map<String, TravelInfo>>(emptyMap())
    val travelInfo: StateFlow<Map<String, TravelInfo>> = _travelInfo.asStateFlow()

    private val _heatmap = MutableStateFlow<Map<Int, Map<Int, HeatmapCell>>>(emptyMap())
    val heatmap: StateFlow<Map<Int, Map<Int, HeatmapCell>>> = _heatmap.asStateFlow()

    private val _ourHeatmap = MutableStateFlow<Map<Int, Map<Int, HeatmapCell>>>(emptyMap())
    val ourHeatmap: StateFlow<Map<Int, Map<Int, HeatmapCell>>> = _ourHeatmap.asStateFlow()

    private val _chain = MutableStateFlow<FactionChain?>(null)
    val chain: StateFlow<FactionChain?> = _chain.asStateFlow()

    /**
     * Wall-clock deadline (ms) at which the *chain timer* expires; 0 if no chain
     * is running. Stamped from the faction chain fetched in [tickOnce] —
     * `serverTime + timeout`.
     */
    private val _chainTimeoutDeadlineMs = MutableStateFlow(0L)
    val chainTimeoutDeadlineMs: StateFlow<Long> = _chainTimeoutDeadlineMs.asStateFlow()

    /**
     * Wall-clock deadline (ms) at which the *chain cooldown* expires; 0 if there
     * is no active cooldown. Sourced from the same faction chain fetched by
     * [tickOnce]; a failed chain fetch leaves the current value in place.
     */
    private val _chainCooldownDeadlineMs = MutableStateFlow(0L)
    val chainCooldownDeadlineMs: StateFlow<Long> = _chainCooldownDeadlineMs.asStateFlow()

    /**
     * Earliest releaseAt seen for `<memberId>|<status>`. An entry is dropped when
     * a poll reports no releaseAt for it or the target leaves the war data.
     */
    private val lastReleaseAtMs = mutableMapOf<String, Long>()

    /** Result toast: "Shout sent" on success, or an error message. Cleared after display. */
    private val _shoutResult = MutableStateFlow<String?>(null)
    val shoutResult: StateFlow<String?> = _shoutResult.asStateFlow()

    /**
     * Transient banner shown when a shout arrives over the realtime stream.
     * Distinct from [shoutResult] so the WarBoard screen can render an
     * incoming-shout card separately from send-result toasts.
     */
    private val _incomingShout = MutableStateFlow<IncomingShout?>(null)
    val incomingShout: StateFlow<IncomingShout?> = _incomingShout.asStateFlow()

    /** Consolidated scout report (dual-faction). Null = not fetched. */
    private val _scoutReport = MutableStateFlow<ScoutReport?>(null)
    val scoutReport: StateFlow<ScoutReport?> = _scoutReport.asStateFlow()

    /** True while the scout report is being fetched. */
    private val _scoutLoading = MutableStateFlow(false)
    val scoutLoading: StateFlow<Boolean> = _scoutLoading.asStateFlow()

    /** Error from the last scout report fetch. */
    private val _scoutError = MutableStateFlow<String?>(null)
    val scoutError: StateFlow<String?> = _scoutError.asStateFlow()

    companion object { private const val POLL_INTERVAL_MS = 15_000L }

    private var pollJob: Job? = null

    /**
     * Chain state of the previous wars poll, used by [mergeMonotonic] to keep the
     * earlier chain deadlines while the hit count is unchanged.
     */
    private var lastChainTimeoutDeadlineMs: Long = 0L
    private var lastChainCooldownDeadlineMs: Long = 0L
    private var lastChainCount: Int? = null

    /**
     * Hit count of the last faction chain fetched directly from Torn. Gates the
     * monotonic-decrease merge of [_chainTimeoutDeadlineMs] /
     * [_chainCooldownDeadlineMs] in [tickOnce]. Cleared when there is no war.
     */
    private var lastDirectChainCount: Int? = null

    init {
        // Forward live websocket shout events into the incoming-shout slot.
        viewModelScope.launch {
            RealtimeStream.events.collect { event ->
                if (event is RealtimeStream.StreamEvent.Shout) {
                    _incomingShout.value = IncomingShout(
                        message = event.message,
                        senderName = event.senderName,
                    )
                }
            }
        }
        // (Re)start polling when the configured key (or base URL) changes.
        viewModelScope.launch {
            combine(
                Prefs.apiKeyFlow(appContext),
                Prefs.warboardBaseFlow(appContext),
            ) { key, _ -> key }
                .collectLatest { key ->
                    pollJob?.cancel()
                    if (key.isBlank()) {
                        _state.value = WarRoomUiState.NoApiKey
                    } else {
                        _state.value = WarRoomUiState.Loading
                        pollJob = startPolling()
                    }
                }
        }
    }

    /**
     * Each cycle waits the full interval after tickOnce returns, so the gap between fetch starts
     * is 15 s plus the time a tick takes.
     */
    private fun startPolling(): Job = viewModelScope.launch {
        while (true) {
            tickOnce()
            delay(POLL_INTERVAL_MS)
        }
    }

    private suspend fun tickOnce() {
        val (apiKey, base) = Prefs.snapshot(appContext)
        // A null auth is shown as NoApiKey, the same state as a blank key, and stops the tick
        // before any network call.
        val hubAuth = AuthRepository.ensureAuth(appContext)
        if (hubAuth == null) {
            _state.value = WarRoomUiState.NoApiKey
            return
        }
        if (hubAuth.factionId.isBlank()) {
            _state.value = WarRoomUiState.NoFaction
            return
        }

        val rawWars = WarboardApi.fetchWars(base, hubAuth.factionId, hubAuth.token)
        // Stamped even when the fetch returns no wars, so an empty result still counts as a fresh
        // fetch.
        _fetchedAt.value = System.currentTimeMillis()
        // Prefer a war whose id has no `war_` prefix; fall back to the first one.
        val rawHub = rawWars.firstOrNull { !it.warId.startsWith("war_") } ?: rawWars.firstOrNull()
        // Monotonic merge: keep the earliest-known releaseAt per (target, status)
        // across polls. Only the war shown is merged, so another war's targets and chain never
        // prune its tracker.
        val hubWar = rawHub?.let { mergeMonotonic(it) }
        _state.value = if (hubWar == null) WarRoomUiState.NoWar else WarRoomUiState.Active(hubWar)

        if (hubWar != null) {
            // Open the realtime stream for the active war.
            RealtimeStream.connect(base, hubAuth.token, hubWar.warId)

            val poll = fetchPoll(base, hubWar.warId, hubAuth.token)
            // A failed poll fetch keeps the last poll on screen instead of clearing it.
            if (poll != null) _poll.value = poll
            // Enemy stats are fetched only while the cache is empty or holds another war's.
            if (_enemyStats.value.isEmpty() || enemyStatsWarId != hubWar.warId) {
                _enemyStats.value = WarboardApi.fetchEnemyStats(base, hubAuth.token, hubWar.warId)
                enemyStatsWarId = hubWar.warId
            }
            _travelInfo.value = WarboardApi.fetchTravelInfo(base, hubAuth.token, hubWar.warId)
            // Without an enemy faction id the enemy heatmap keeps its previous value.
            if (hubWar.enemyFactionId.isNotBlank()) {
                _heatmap.value = WarboardApi.fetchHeatmap(base, hubAuth.token, hubWar.enemyFactionId)
            }
            _ourHeatmap.value = WarboardApi.fetchHeatmap(base, hubAuth.token, hubAuth.factionId)
        } else {
            // No active war — drop everything tied to it and bail.
            _poll.value = null
            _enemyStats.value = emptyMap()
            _travelInfo.value = emptyMap()
            _heatmap.value = emptyMap()
            _ourHeatmap.value = emptyMap()
            _chain.value = null
            _chainTimeoutDeadlineMs.value = 0L
            _chainCooldownDeadlineMs.value = 0L
            // Clearing the count makes the next chain fetch take fresh deadlines rather than
            // merging with this war's values.
            lastDirectChainCount = null
            // The widget is refreshed on both paths so it never shows data for a war that has
            // ended.
            WarboardWidgetProvider.refresh(appContext)
            return
        }

        // Read the chain timer and cooldown straight from Torn's faction chain.
        // Without a Torn API key there is no chain fetch. A null result (fetch
        // failure) leaves the current deadlines in place.
        if (apiKey.isNotBlank()) {
            val chain = TornApi.fetchFactionChain(apiKey)
            if (chain != null) {
                val nowMs = System.currentTimeMillis()
                // Torn's `timeout` / `cooldown` are seconds remaining. Anchor
                // them to Torn's own server clock (`chain.serverTimestamp`,
                // Unix seconds), falling back to the local clock when it's 0.
                val serverNowMs = if (chain.serverTimestamp > 0) chain.serverTimestamp * 1000L
                    else nowMs
                // Zero or negative seconds remaining map to 0, the "no chain running" value the
                // merge below relies on.
                val timeoutDeadline = if (chain.timeout > 0) serverNowMs + chain.timeout * 1000L else 0L
                val cooldownDeadline = if (chain.cooldown > 0) serverNowMs + chain.cooldown * 1000L else 0L

                // Keep the earlier deadline while the hit count is unchanged;
                // a new hit count takes the fresh deadlines.
                val chainCount = chain.current
                // A null previous count counts as a change, so the first chain fetch after start
                // or after a no-war poll always takes the fresh deadlines instead of merging with
                // stale ones.
                val hitChanged = lastDirectChainCount == null || lastDirectChainCount != chainCount
                // With an unchanged hit count the deadline can only move earlier; a 0 from Torn
                // clears it, and a stored 0 adopts the fresh value. Example: stored 100_000, fresh
                // 103_000, same count, keeps 100_000.
                val nextTimeout = when {
                    hitChanged -> timeoutDeadline
                    _chainTimeoutDeadlineMs.value == 0L -> timeoutDeadline
                    timeoutDeadline == 0L -> 0L
                    else -> minOf(_chainTimeoutDeadlineMs.value, timeoutDeadline)
                }
                val nextCooldown = when {
                    hitChanged -> cooldownDeadline
                    _chainCooldownDeadlineMs.value == 0L -> cooldownDeadline
                    cooldownDeadline == 0L -> 0L
                    else -> minOf(_chainCooldownDeadlineMs.value, cooldownDeadline)
                }
                _chain.value = chain
                _chainTimeoutDeadlineMs.value = nextTimeout
                _chainCooldownDeadlineMs.value = nextCooldown
                // Stored only after a successful fetch, so a failed fetch leaves the comparison
                // base untouched.
                lastDirectChainCount = chain.current
            }
        }
        WarboardWidgetProvider.refresh(appContext)
    }

    /**
     * Merge [fresh] cycle data against the monotonic [lastReleaseAtMs] tracker and
     * update it in place. For each target that has a positive releaseAt in this
     * poll, keep the EARLIER of the new value and the stored last-seen value. A
     * target without a releaseAt is dropped from the tracker, and so are targets
     * that disappeared from the cycle data.
     */
    internal fun mergeMonotonic(fresh: WarSnapshot): WarSnapshot {
        val merged = fresh.targets.map { t ->
            val key = "${t.id}|${t.status}"
            val freshMs = t.releaseAtMs
            // A missing or non-positive releaseAt forgets the key, so a later positive value for
            // the same target and status starts afresh instead of being clamped to an old one.
            if (freshMs <= 0L) {
                lastReleaseAtMs.remove(key)
                t
            } else {
                val prevMs = lastReleaseAtMs[key] ?: 0L
                // A stored 0 means no earlier value, so the fresh time is taken as is. Example:
                // stored 5_000, fresh 7_000, keeps 5_000.
                val keepMs = if (prevMs > 0L) minOf(prevMs, freshMs) else freshMs
                lastReleaseAtMs[key] = keepMs
                if (keepMs != freshMs) t.copy(releaseAtMs = keepMs) else t
            }
        }
        // Prune tracker entries that no longer appear in the cycle data.
        val liveKeys = fresh.targets.map { "${it.id}|${it.status}" }.toHashSet()
        // Runs after the map so keys seen in this poll are kept and only vanished targets are
        // dropped, which stops the tracker from growing across polls.
        lastReleaseAtMs.keys.retainAll { liveKeys.contains(it) }

        // Same for the chain deadlines: keep the earlier one only while the hit
        // count is unchanged.
        val sameChain = lastChainCount == fresh.chainCurrent
        val mergedTimeout = when {
            // The stored 0 check sits before the fresh 0 check, so an empty stored deadline always
            // adopts whatever arrives.
            !sameChain || lastChainTimeoutDeadlineMs == 0L -> fresh.chainTimeoutDeadlineMs
            fresh.chainTimeoutDeadlineMs == 0L -> 0L
            else -> minOf(lastChainTimeoutDeadlineMs, fresh.chainTimeoutDeadlineMs)
        }
        val mergedCooldown = when {
            !sameChain || lastChainCooldownDeadlineMs == 0L -> fresh.chainCooldownDeadlineMs
            fresh.chainCooldownDeadlineMs == 0L -> 0L
            else -> minOf(lastChainCooldownDeadlineMs, fresh.chainCooldownDeadlineMs)
        }
        lastChainCount = fresh.chainCurrent
        lastChainTimeoutDeadlineMs = mergedTimeout
        lastChainCooldownDeadlineMs = mergedCooldown

        return fresh.copy(
            targets = merged,
            chainTimeoutDeadlineMs = mergedTimeout,
            chainCooldownDeadlineMs = mergedCooldown,
        )
    }

    /** Forces an immediate poll outside the 15s loop. */
    fun refresh(): Job = viewModelScope.launch {
        // Reset shared enemy stats so the poll fetches them again.
        _enemyStats.value = emptyMap()
        tickOnce()
    }

    /** Consume the current [shoutResult] (e.g. after showing a toast). */
    fun clearShoutResult() { _shoutResult.value = null }

    /** Consume the current [incomingShout] banner (after the user dismisses it). */
    fun clearIncomingShout() { _incomingShout.value = null }

    /**
     * Broadcast a shout to the active war. Reports "No active war" when there
     * is none.
     */
    fun sendShout(message: String): Job = viewModelScope.launch {
        // Checks the last published state, so a shout is refused while the state is still Loading
        // even if a war exists.
        val active = _state.value as? WarRoomUiState.Active
            ?: run { _shoutResult.value = "No active war"; return@launch }
        val (_, base) = Prefs.snapshot(appContext)
        val hubAuth = AuthRepository.ensureAuth(appContext)
            ?: run { _shoutResult.value = "Not authenticated"; return@launch }
        when (val result = WarboardApi.sendBroadcast(base, hubAuth.token, active.war.warId, message)) {
            is BroadcastResult.Ok -> {
                _shoutResult.value = "Shout sent"
                // Show our own shout in the feed as well.
                _incomingShout.value = IncomingShout(message = message, senderName = "You")
            }
            is BroadcastResult.Error -> {
                _shoutResult.value = "Shout failed: ${result.message}"
            }
        }
    }

    // ── Scout report (dual-faction) ──────────────────────────────────────────

    /** Fetch the scout report for the active war. */
    fun loadScoutReport(): Job = viewModelScope.launch {
        val active = _state.value as? WarRoomUiState.Active ?: return@launch
        val (_, base) = Prefs.snapshot(appContext)
        val hubAuth = AuthRepository.ensureAuth(appContext) ?: return@launch
        // Set only after the preconditions pass, so an early return never leaves the spinner on.
        _scoutLoading.value = true
        val result = WarboardApi.fetchScoutReport(base, hubAuth.token, active.war.warId)
        when (result) {
            is ScoutReportResult.Ok -> {
                _scoutReport.value = result.report
                _scoutError.value = null
            }
            is ScoutReportResult.Error -> _scoutError.value = result.message
        }
        _scoutLoading.value = false
    }

    // ── Calls ────────────────────────────────────────────────────────────────

    /** Send [action] for [target], then poll again. */
    fun call(target: EnemyTarget, action: String): Job = viewModelScope.launch {
        val active = _state.value as? WarRoomUiState.Active ?: return@launch
        val (_, base) = Prefs.snapshot(appContext)
        val hubAuth = AuthRepository.ensureAuth(appContext) ?: return@launch
        // The outcome of the call is not checked; the following tick refreshes the board either
        // way.
        WarboardApi.callTarget(base, hubAuth.token, active.war.warId, action, target.id, target.name)
        tickOnce()
    }

    /** Send a "call" for [target] with the deal flag set, then poll again. */
    fun dealCall(target: EnemyTarget): Job = viewModelScope.launch {
        val active = _state.value as? WarRoomUiState.Active ?: return@launch
        val (_, base) = Prefs.snapshot(appContext)
        val hubAuth = AuthRepository.ensureAuth(appContext) ?: return@launch
        // Same as call with action "call", plus the deal flag.
        WarboardApi.callTarget(base, hubAuth.token, active.war.warId, "call", target.id, target.name, isDeal = true)
        tickOnce()
    }
}
