package com.obtalor.warboardnative

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlin.math.min

class DashboardViewModel(private val appContext: Context) : ViewModel() {
    /**
     * Starts as NoApiKey until the stored key flow emits for the first time.
     */
    private val _state = MutableStateFlow<DashboardUiState>(DashboardUiState.NoApiKey)
    val state: StateFlow<DashboardUiState> = _state.asStateFlow()

    /** Faction chain progress, refreshed on every dashboard poll. */
    private val _chainCurrent = MutableStateFlow(0)
    private val _chainNextMilestone = MutableStateFlow(10)
    private val _chainTimeoutDeadlineMs = MutableStateFlow(0L)
    private val _chainCooldownDeadlineMs = MutableStateFlow(0L)
    val chainCurrent: StateFlow<Int> = _chainCurrent.asStateFlow()
    val chainNextMilestone: StateFlow<Int> = _chainNextMilestone.asStateFlow()
    val chainTimeoutDeadlineMs: StateFlow<Long> = _chainTimeoutDeadlineMs.asStateFlow()
    val chainCooldownDeadlineMs: StateFlow<Long> = _chainCooldownDeadlineMs.asStateFlow()

    /**
     * Null until the first successful chain fetch, so that first result always counts as a changed
     * count.
     */
    private var lastChainCount: Int? = null

    private var pollJob: Job? = null

    init {
        viewModelScope.launch {
            Prefs.apiKeyFlow(appContext).collectLatest { key ->
                pollJob?.cancel()
                if (key.isBlank()) {
                    _state.value = DashboardUiState.NoApiKey
                } else {
                    _state.value = DashboardUiState.Loading
                    pollJob = startPolling(key)
                }
            }
        }
    }

    /**
     * Runs until cancelled by a key change or ViewModel clearing; it polls every 30 s whatever the
     * result.
     */
    private fun startPolling(apiKey: String): Job = viewModelScope.launch {
        while (true) {
            val snap = TornApi.fetchDashboard(apiKey)
            _state.value = when {
                snap == null -> DashboardUiState.NetworkError("Couldn't reach Torn API")
                snap.error != null -> DashboardUiState.ApiError(snap.error)
                else -> DashboardUiState.Ready(snap)
            }
            // The chain is fetched even when the dashboard call failed; each call fails
            // independently.
            updateChain(apiKey)
            delay(30_000)
        }
    }

    /** ETA-based chain update. Compares the new count to the previous poll —
     *  if it's the same (no hit has landed), we keep the existing timers so
     *  the per-second countdowns don't reset on every 30s tick. When the count
     *  changes, timeout is `serverNow + timeout*1000` and cooldown is
     *  `serverNow + cooldown*1000`, where serverNow is the server timestamp
     *  (or local time if absent). Otherwise we pick the *earlier* of the
     *  server-anchored value vs. the current deadline. */
    internal suspend fun updateChain(apiKey: String) {
        val now = System.currentTimeMillis()
        val chain = TornApi.fetchFactionChain(apiKey)
        // On failure the count and both deadlines are zeroed, but the milestone is left unchanged.
        if (chain == null) {
            _chainCurrent.value = 0
            _chainTimeoutDeadlineMs.value = 0L
            _chainCooldownDeadlineMs.value = 0L
            // lastChainCount is left as it was when a fetch fails.
            return
        }
        val countChanged = lastChainCount != chain.current
        _chainCurrent.value = chain.current
        _chainNextMilestone.value = nextChainMilestone(chain.current)

        // serverTimestamp is in seconds; e.g. 1,000 s with timeout 120 gives a deadline of
        // 1,120,000 ms.
        val serverNowMs = if (chain.serverTimestamp > 0L) chain.serverTimestamp * 1000L else now
        val serverTimeoutMs = if (chain.timeout > 0L) serverNowMs + chain.timeout * 1000L else 0L
        val serverCooldownMs = if (chain.cooldown > 0L) serverNowMs + chain.cooldown * 1000L else 0L

        val newTimeout: Long
        val newCooldown: Long
        // A zero deadline means none is known, so the server projection is taken as is.
        if (countChanged || _chainTimeoutDeadlineMs.value == 0L) {
            // Either count just changed or no deadline is known yet —
            // trust the server's wall-clock projection fully.
            newTimeout = serverTimeoutMs
        } else {
            // Same count → take the earlier deadline.
            newTimeout = if (serverTimeoutMs == 0L) 0L else min(_chainTimeoutDeadlineMs.value, serverTimeoutMs)
        }
        if (countChanged || _chainCooldownDeadlineMs.value == 0L) {
            newCooldown = serverCooldownMs
        } else {
            newCooldown = if (serverCooldownMs == 0L) 0L else min(_chainCooldownDeadlineMs.value, serverCooldownMs)
        }
        _chainTimeoutDeadlineMs.value = newTimeout
        _chainCooldownDeadlineMs.value = newCooldown
        // Recorded only after both deadlines are set, so the next poll compares against this
        // count.
        lastChainCount = chain.current
    }

    fun refresh() {
        // Captured before launching, so the Loading check uses the state from the time of the
        // call.
        val current = _state.value
        viewModelScope.launch {
            val key = Prefs.snapshot(appContext).first
            if (key.isBlank()) {
                _state.value = DashboardUiState.NoApiKey
                return@launch
            }
            // Don't show Loading on top of existing content.
            if (current !is DashboardUiState.Ready) _state.value = DashboardUiState.Loading
            val snap = TornApi.fetchDashboard(key)
            _state.value = when {
                snap == null -> DashboardUiState.NetworkError("Couldn't reach Torn API")
                snap.error != null -> DashboardUiState.ApiError(snap.error)
                else -> DashboardUiState.Ready(snap)
            }
        }
    }
}
