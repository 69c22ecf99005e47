/*
 * Posts the API key to the auth endpoint on the IO dispatcher and maps every result onto one of
 * four AuthOutcome cases. A 2xx body must parse as a JSON object with a token, otherwise the
 * outcome is BadKey. An absent player object is allowed. For a non-2xx response the message comes
 * from the body's error field when there is one, and the status code picks Denied, BadKey or
 * Network.
 */
package com.obtalor.warboardnative

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Exchange an API key for an auth token and player details, distinguishing success, denial,
 * a rejected key and network failure.
 */
suspend fun WarboardApi.authenticateOutcome(baseUrl: String, apiKey: String): WarboardApi.AuthOutcome =
    withContext(Dispatchers.IO) {
        // trimEnd drops any trailing slashes, so a base ending in "/" still gives a single slash
        // before api/auth.
        val url = "${baseUrl.trimEnd('/')}/api/auth"
        val body = """{"apiKey":${jsonString(apiKey)}}""".toRequestBody(JSON_MIME)
        val request = Request.Builder().url(url).post(body).build()
        try {
            http.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.isSuccessful) {
                    // A 2xx body that is not a JSON object counts as a rejected key, not a network
                    // failure; the labelled return leaves withContext early with that outcome.
                    val o = runCatching { json.parseToJsonElement(text).jsonObject }
                        .getOrElse { return@withContext WarboardApi.AuthOutcome.BadKey("Couldn't parse auth response") }
                    val token = o["token"]?.jsonPrimitive?.contentOrNull
                        ?: return@withContext WarboardApi.AuthOutcome.BadKey("Auth response missing token")
                    // A missing player object becomes an empty map, so every AuthResult field
                    // below ends up as an empty string.
                    val p = o["player"]?.jsonObject ?: JsonObject(emptyMap())
                    WarboardApi.AuthOutcome.Success(
                        AuthResult(
                            token = token,
                            playerId = p["playerId"]?.jsonPrimitive?.contentOrNull
                                ?: p["playerId"]?.jsonPrimitive?.intOrNull?.toString().orEmpty(),
                            playerName = p["playerName"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                            factionId = p["factionId"]?.jsonPrimitive?.contentOrNull
                                ?: p["factionId"]?.jsonPrimitive?.intOrNull?.toString().orEmpty(),
                            factionName = p["factionName"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                            factionPosition = p["factionPosition"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        ),
                    )
                } else {
                    // If the body is unparsable or has no error field, msg falls back to the
                    // status; for example, a 500 yields Network("HTTP 500").
                    val msg = runCatching {
                        json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.contentOrNull
                    }.getOrNull() ?: "HTTP ${resp.code}"
                    // Only 401 rejects the key; a server error is a failure to reach the check.
                    when (resp.code) {
                        403 -> WarboardApi.AuthOutcome.Denied(msg)
                        401 -> WarboardApi.AuthOutcome.BadKey(msg)
                        else -> WarboardApi.AuthOutcome.Network(msg)
                    }
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable turns any exception in the try into Network, including one
            // outside runCatching; a player field that is not an object throws at jsonObject and
            // surfaces here instead of as BadKey.
            WarboardApi.AuthOutcome.Network(e.message ?: "network error")
        }
    }
