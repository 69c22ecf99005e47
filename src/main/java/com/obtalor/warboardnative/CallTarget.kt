/*
 * Builds the call-action JSON by hand, then posts it with a bearer token on the IO dispatcher and
 * reduces the whole exchange to a Boolean.
 */
package com.obtalor.warboardnative

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * POST a call action to /api/call.
 * Returns true on a 2xx response, false otherwise or on failure.
 */
suspend fun WarboardApi.callTarget(
    baseUrl: String,
    jwt: String,
    warId: String,
    action: String,
    targetId: String,
    targetName: String? = null,
    isDeal: Boolean = false,
): Boolean = withContext(Dispatchers.IO) {
    val url = "${baseUrl.trimEnd('/')}/api/call"
    val payload = buildString {
        append("{")
        append("\"warId\":${jsonString(warId)},")
        append("\"action\":${jsonString(action)},")
        append("\"targetId\":${jsonString(targetId)}")
        // targetName is left out of the payload when it is null or blank, so the server sees no
        // key at all.
        if (!targetName.isNullOrBlank()) append(",\"targetName\":${jsonString(targetName)}")
        // isDeal is written as a bare true or false literal, so it stays a JSON boolean.
        append(",\"isDeal\":$isDeal")
        append("}")
    }
    val body = payload.toRequestBody(JSON_MIME)
    val request = Request.Builder()
        .url(url)
        .post(body)
        .header("Authorization", "Bearer $jwt")
        .build()
    try {
        // use closes the response, and any exception becomes false; callers cannot tell a network
        // error from a refused call.
        http.newCall(request).execute().use { it.isSuccessful }
    } catch (_: Throwable) {
        false
    }
}
