package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Fetches the PM2 out/err logs and shows them, or reports a failure in [status].
 */
internal suspend fun fetchPm2Logs(
    ctx: Context,
    auth: CachedAuth,
    loadingLogs: MutableState<Boolean>,
    status: MutableState<String?>,
    pm2Out: MutableState<String>,
    pm2Err: MutableState<String>,
    showLogs: MutableState<Boolean>,
) {
    loadingLogs.value = true
    val queue = Prefs.snapshot(ctx).second
    val logs = WarboardApi.fetchPM2Logs(queue, auth.token)
    // The loading flag is reset before the null check, so the indicator stops on failure too.
    loadingLogs.value = false
    // Null means the fetch failed; earlier log text and the log view are left as they were.
    if (logs == null) {
        status.value = "Couldn't fetch logs"
        return
    }
    pm2Out.value = logs.out
    pm2Err.value = logs.err
    showLogs.value = true
}
