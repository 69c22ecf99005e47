/*
 * Keeps OC vault state in StateFlows that are filled from WarboardOcApi calls, and restarts the
 * poll loop whenever the stored API key changes. The submit, cancel and claim actions each take a
 * fresh key and base URL snapshot. Each calls the API, sets a status message, and then runs
 * tickOnce so the lists reflect the change. Long.formatMoney shortens amounts for those messages.
 */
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

/**
 * Owns the OC vault requests, the vault balance and the member-bars list,
 * polled every 30 seconds while an API key is set.
 */
class OcViewModel(private val appContext: Context) : ViewModel() {

    private val _vaultRequests = MutableStateFlow<List<VaultRequest>>(emptyList())
    val vaultRequests: StateFlow<List<VaultRequest>> = _vaultRequests.asStateFlow()

    private val _vaultBalance = MutableStateFlow(0L)
    val vaultBalance: StateFlow<Long> = _vaultBalance.asStateFlow()

    private val _members = MutableStateFlow<List<MemberBars>>(emptyList())
    val members: StateFlow<List<MemberBars>> = _members.asStateFlow()

    // One-shot status messages, cleared via clearStatus().
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    private val _hasApiKey = MutableStateFlow(false)
    val hasApiKey: StateFlow<Boolean> = _hasApiKey.asStateFlow()

    /**
     * Handle of the running poll loop; it is cancelled before a new one starts, so only one poll
     * loop is alive at a time.
     */
    private var pollJob: Job? = null

    init {
        viewModelScope.launch {
            // collectLatest reruns this block for each emitted key; cancelling pollJob first stops
            // an old loop from polling with a stale key.
            Prefs.apiKeyFlow(appContext).collectLatest { key ->
                pollJob?.cancel()
                _hasApiKey.value = key.isNotBlank()
                if (key.isNotBlank()) pollJob = startPolling()
            }
        }
    }

    private fun startPolling(): Job = viewModelScope.launch {
        // Ticks immediately, then every 30 seconds until cancelled; delay is where a cancel takes
        // effect between ticks.
        while (true) { tickOnce(); delay(30_000) }
    }

    private suspend fun tickOnce() {
        // Key and base URL are read together in a single snapshot.
        val (apiKey, ocBaseUrl) = Prefs.snapshot(appContext)
        // A key cleared since the loop started turns the tick into a no-op.
        if (apiKey.isBlank()) return
        // Requests and balance are written one after the other, so observers can briefly see new
        // requests with the old balance.
        _vaultRequests.value = WarboardOcApi.fetchVaultRequests(ocBaseUrl, apiKey)
        _vaultBalance.value = WarboardOcApi.fetchVaultBalance(ocBaseUrl, apiKey)
        // Member bars use an auth token, not the raw API key; when ensureAuth yields null, the
        // previous member list stays.
        AuthRepository.ensureAuth(appContext)?.let { auth ->
            _members.value = fetchMemberBars(ocBaseUrl, auth.token)
        }
    }

    /**
     * Launched apart from pollJob, so a key change does not cancel it and it may overlap a
     * scheduled tick.
     */
    fun refresh(): Job = viewModelScope.launch { tickOnce() }

    /**
     * An empty result string counts as failure.
     */
    fun submitVaultRequest(amount: Long, target: String = "both"): Job = viewModelScope.launch {
        val (apiKey, ocBaseUrl) = Prefs.snapshot(appContext)
        if (apiKey.isBlank()) return@launch
        val result = WarboardOcApi.submitVaultRequest(ocBaseUrl, apiKey, amount, target)
        // The first $ is literal, so 2_500_000 gives "Requested $2.50M".
        _statusMessage.value = if (result.isNotEmpty()) "Requested $${formatMoney(amount)}"
        else "Couldn't submit request — amount may exceed your vault balance"
        // Refreshes even after a failure, so the lists match the server.
        tickOnce()
    }

    fun cancelVaultRequest(id: String): Job = viewModelScope.launch {
        val (apiKey, ocBaseUrl) = Prefs.snapshot(appContext)
        if (apiKey.isBlank()) return@launch
        val ok = WarboardOcApi.cancelVaultRequest(ocBaseUrl, apiKey, id)
        _statusMessage.value = if (ok) "Cancelled" else "Couldn't cancel"
        tickOnce()
    }

    /**
     * Fulfillment is reported only when both amount and requesterId are given.
     */
    fun claimVaultRequest(id: String, amount: Long? = null, requesterId: String? = null): Job = viewModelScope.launch {
        val (apiKey, ocBaseUrl) = Prefs.snapshot(appContext)
        if (apiKey.isBlank()) return@launch
        val result = WarboardOcApi.claimVaultRequest(ocBaseUrl, apiKey, id)
        // A result matching none of these three branches leaves the status message unchanged.
        if (result is ClaimResult.Ok) {
            _statusMessage.value = if (amount != null) "Amount $${formatMoney(amount)} copied — paste into Give form"
            else "Claimed — open Torn vault to send"
            if (amount != null && requesterId != null) {
                // Runs only after a successful claim, and its outcome is not checked.
                WarboardOcApi.reportVaultFulfillment(ocBaseUrl, apiKey, requesterId, amount)
            }
        } else if (result is ClaimResult.Conflict) {
            _statusMessage.value = "Already being fulfilled by ${result.by}"
        } else if (result is ClaimResult.Error) {
            _statusMessage.value = "Claim failed: ${result.message}"
        }
        // Runs whatever the claim outcome was.
        tickOnce()   // pull fresh state
    }

    fun clearStatus() { _statusMessage.value = null }
}

/**
 * Uses the largest unit the value reaches: 1_500_000 gives "1.50M" and 999 stays "999". 999_999
 * gives "1000.0K" because it is below the M threshold. Negatives print as plain digits, and format
 * uses the default locale's decimal separator.
 */
fun Long.formatMoney(): String {
    return when {
        this >= 1_000_000_000L -> "%.2fB".format(this / 1_000_000_000.0)
        this >= 1_000_000L -> "%.2fM".format(this / 1_000_000.0)
        this >= 1_000L -> "%.1fK".format(this / 1_000.0)
        else -> this.toString()
    }
}

/** The call form the Faction tab uses. */
@JvmName("formatMoneyOf") fun formatMoney(amount: Long): String = amount.formatMoney()
