/*
 * Loads a war's chat history by calling the chat endpoint for the URL-encoded war id with a bearer
 * token. Each object in the "messages" array goes through WarboardApi.parseChatMessage. Any
 * failure along the way, thrown or not, yields an empty list.
 */
package com.obtalor.warboardnative

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.Request

internal suspend fun fetchChatHistory(baseUrl: String, warId: String, jwt: String): List<ChatMessage> {
    val trimmed = baseUrl.trimEnd('/')
    // URLEncoder uses form encoding, so "war 1" is sent as "war+1", not "war%201".
    val encoded = URLEncoder.encode(warId, "UTF-8")
    val url = "$trimmed/api/chat/$encoded"
    val request = Request.Builder().url(url).get().header("Authorization", "Bearer $jwt").build()
    return runCatching {
        WarboardApi.http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) emptyList()
            else {
                val body = response.body?.string().orEmpty()
                val root = WarboardApi.json.parseToJsonElement(body).jsonObject
                // A body without a "messages" key, or one where it is not an array, counts as no
                // history rather than an error.
                val arr = root["messages"] as? JsonArray ?: return@use emptyList()
                // Entries that are not JSON objects are skipped without affecting the rest.
                arr.mapNotNull { (it as? JsonObject)?.let(WarboardApi::parseChatMessage) }
            }
        }
    }.getOrElse { emptyList() }
}
