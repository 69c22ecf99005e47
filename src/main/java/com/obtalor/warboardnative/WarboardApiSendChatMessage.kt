/*
 * Posts one chat message to a war's chat on the backend and maps the outcome to AdminResult. The
 * war id goes into the path URL-encoded, and the text is serialized with WarboardApi.jsonString.
 * Error handling matches the broadcast call: server "error" text, then HTTP code, then exception
 * message.
 */
package com.obtalor.warboardnative

import java.net.URLEncoder
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Posts a single chat message to the given war's chat on the backend. */
internal suspend fun sendChatMessage(
    baseUrl: String,
    warId: String,
    text: String,
    jwt: String
): AdminResult {
    // URLEncoder uses form encoding, so a space becomes "+" rather than "%20"; for example, "war
    // 1" becomes "war+1".
    val url = baseUrl.trimEnd('/') + "/api/chat/" + URLEncoder.encode(warId, "UTF-8")
    // The jsonString result is placed without surrounding quotes, so it serves as the complete
    // JSON value.
    val body = """{"text":${WarboardApi.jsonString(text)}}"""
    val request = Request.Builder()
        .url(url)
        .post(body.toRequestBody(WarboardApi.JSON_MIME))
        .header("Authorization", "Bearer $jwt")
        .build()
    return runCatching {
        WarboardApi.http.newCall(request).execute().use { resp ->
            if (resp.isSuccessful) AdminResult.Ok
            else {
                // Parse failures or a missing "error" key give null here instead of throwing out
                // of the response handler.
                val err = runCatching {
                    WarboardApi.json.parseToJsonElement(resp.body?.string().orEmpty())
                        .jsonObject["error"]?.jsonPrimitive?.contentOrNull
                }.getOrNull()
                // A 500 response with no usable JSON body becomes Error("HTTP 500").
                AdminResult.Error(err ?: "HTTP ${resp.code}")
            }
        }
    }.getOrElse { AdminResult.Error(it.message ?: "network") }
}
