/*
 * Saves the backend's list of roles allowed to broadcast, sent as a JSON array in a POST with a
 * bearer token. Each role is encoded with WarboardApi.jsonString. The response maps to
 * AdminResult, using the same error fallbacks as the chat and broadcast calls.
 */
package com.obtalor.warboardnative

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Saves the list of roles allowed to broadcast on the backend. */
internal suspend fun setBroadcastRoles(
    baseUrl: String,
    jwt: String,
    roles: List<String>
): AdminResult {
    val url = baseUrl.trimEnd('/') + "/api/broadcast/roles"
    // An empty list gives {"roles":[]}. The list ["a","b"] is joined as two encoded strings
    // separated by a comma.
    val arr = roles.joinToString(",") { WarboardApi.jsonString(it) }
    val reqBody = "{\"roles\":[$arr]}"
    val request = Request.Builder()
        .url(url)
        .post(reqBody.toRequestBody(WarboardApi.JSON_MIME))
        .header("Authorization", "Bearer $jwt")
        .build()
    // A network failure or other exception becomes Error with its message, or "network" when the
    // message is null.
    return runCatching {
        WarboardApi.http.newCall(request).execute().use { resp ->
            if (resp.isSuccessful) AdminResult.Ok
            else {
                // Any parse failure yields null, so a non-JSON error page still produces a result
                // instead of an exception.
                val err = runCatching {
                    WarboardApi.json.parseToJsonElement(resp.body?.string().orEmpty())
                        .jsonObject["error"]?.jsonPrimitive?.contentOrNull
                }.getOrNull()
                // When there is no "error" string, the status code is reported, for example "HTTP
                // 401".
                AdminResult.Error(err ?: "HTTP ${resp.code}")
            }
        }
    }.getOrElse { AdminResult.Error(it.message ?: "network") }
}
