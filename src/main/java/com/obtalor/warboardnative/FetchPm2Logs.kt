/*
 * Fetches the server's PM2 out and err logs with a bearer-token GET and shows them in Compose
 * state. The low-level fetch runs on the IO dispatcher and returns null on any non-2xx reply or
 * thrown error. The wrapper reads the server from the Prefs snapshot, toggles the loading flag
 * around the call, and on success fills both log texts and opens the log view.
 */
package com.obtalor.warboardnative

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Request

suspend fun fetchPM2Logs(baseUrl: String, jwt: String): PM2Logs? = withContext(Dispatchers.IO) {
    runCatching {
        // Trimming the trailing slash means a base ending in "/" still yields
        // ".../api/admin/pm2-logs" rather than a double slash.
        val base = baseUrl.trimEnd('/')
        val url = "$base/api/admin/pm2-logs"
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Authorization", "Bearer $jwt")
            .build()
        WarboardApi.http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            val body = resp.body?.string().orEmpty()
            // A body that is not a JSON object throws here, and runCatching turns that into a null
            // result.
            val json = WarboardApi.json.parseToJsonElement(body).jsonObject
            // Absent or JSON-null fields fall back to empty text and 0, but a field holding an
            // object or array throws, so the whole fetch returns null.
            PM2Logs(
                out = json["out"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                err = json["err"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                timestampMs = json["timestamp"]?.jsonPrimitive?.longOrNull ?: 0L
            )
        }
    }.getOrNull()
}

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
    val server = Prefs.snapshot(ctx).second
    val logs = fetchPM2Logs(server, auth.token)
    // The flag is cleared before the null check so loading also ends on failure.
    loadingLogs.value = false
    if (logs == null) {
        status.value = "Couldn't fetch logs"
        return
    }
    // The timestamp is parsed but not used by this screen.
    pm2Out.value = logs.out
    pm2Err.value = logs.err
    showLogs.value = true
}
