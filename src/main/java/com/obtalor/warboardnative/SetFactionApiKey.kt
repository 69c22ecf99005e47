/*
 * Posts a faction API key with a bearer JWT on the IO dispatcher and maps the call's response or
 * failure to an AdminResult.
 */
package com.obtalor.warboardnative

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /api/faction-key; on failure the server's "error" field is reported, else the HTTP status. */
suspend fun setFactionApiKey(baseUrl: String, apiKey: String, jwt: String): AdminResult = withContext(Dispatchers.IO) {
    val url = baseUrl.trimEnd('/') + "/api/faction-key"
    val body = """{"apiKey":${WarboardApi.jsonString(apiKey)}}""".toRequestBody(WarboardApi.JSON_MIME)
    val req = Request.Builder()
        .url(url)
        .post(body)
        .header("Authorization", "Bearer $jwt")
        .build()
    try {
        WarboardApi.http.newCall(req).execute().use { resp ->
            if (resp.isSuccessful) AdminResult.Ok
            else {
                // Empty, non-JSON or non-object bodies fail inside runCatching, so the message
                // falls back to, for example, "HTTP 401".
                val err = runCatching {
                    WarboardApi.json.parseToJsonElement(resp.body?.string().orEmpty()).jsonObject["error"]?.jsonPrimitive?.contentOrNull
                }.getOrNull()
                AdminResult.Error(err ?: "HTTP ${resp.code}")
            }
        }
    } catch (e: Throwable) {
        // Exceptions from executing the call become an Error, with "network" when they carry no
        // message.
        AdminResult.Error(e.message ?: "network")
    }
}
