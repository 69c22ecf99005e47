/*
 * Posts a typed broadcast message for a war and returns Ok, or Error carrying the server's text.
 * The message is escaped by hand before being spliced into the JSON. On failure, the "error" field
 * of the response is preferred, then the HTTP code, then the exception message.
 */
package com.obtalor.warboardnative

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Posts a broadcast message for the given war. */
internal suspend fun sendBroadcast(
    baseUrl: String,
    message: String,
    warId: String,
    type: String,
    jwt: String
): BroadcastResult {
    val url = baseUrl.trimEnd('/') + "/api/broadcast"
    // Backslashes are doubled first so the backslashes added before quotes are not doubled again.
    // Newline, carriage return and tab are removed, not escaped, so "a\nb" is sent as "ab".
    val safe = message
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "")
        .replace("\r", "")
        .replace("\t", "")
    // Only the message goes through the escaping above; warId and type are inserted as given.
    val body = """{"warId":"${warId}","message":"${safe}","type":"${type}"}"""
    val request = Request.Builder()
        .url(url)
        .post(body.toRequestBody(WarboardApi.JSON_MIME))
        .header("Authorization", "Bearer $jwt")
        .build()
    // Exceptions from building or executing the call become Error with their message, or "network"
    // when the message is null.
    return runCatching {
        WarboardApi.http.newCall(request).execute().use { resp ->
            if (resp.isSuccessful) BroadcastResult.Ok
            else {
                // A body that is empty, not a JSON object, or lacks a string "error" gives null,
                // so the result falls back to text such as "HTTP 403".
                val err = runCatching { WarboardApi.json.parseToJsonElement(resp.body?.string().orEmpty())
                    .jsonObject["error"]?.jsonPrimitive?.contentOrNull }.getOrNull()
                BroadcastResult.Error(err ?: "HTTP ${resp.code}")
            }
        }
    }.getOrElse { BroadcastResult.Error(it.message ?: "network") }
}
