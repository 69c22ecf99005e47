/*
 * Fetches per-id enemy stat estimates for a war and returns them as a map from id to positive long
 * value. Unlike the sibling fetchers it uses try/catch, so thrown errors are logged with their
 * message before the empty map is returned. A non-success status, a missing body or a missing
 * "estimates" object also returns an empty map, without logging.
 */
package com.obtalor.warboardnative

import android.util.Log
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Request

internal suspend fun fetchEnemyStats(baseUrl: String, warId: String, jwt: String): Map<String, Long> {
    val trimmed = baseUrl.trimEnd('/')
    val encoded = URLEncoder.encode(warId, "UTF-8")
    val url = "$trimmed/api/wars/$encoded/enemy-stats"
    val request = Request.Builder().url(url).get().header("Authorization", "Bearer $jwt").build()
    return try {
        WarboardApi.http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use emptyMap()
            val body = response.body?.string() ?: return@use emptyMap()
            val root = WarboardApi.json.parseToJsonElement(body).jsonObject
            val estimates = root["estimates"] as? JsonObject ?: return@use emptyMap()
            // Only positive whole numbers survive: {"a":1200,"b":0,"c":"x"} gives {a=1200}, while
            // a nested object value throws and empties the whole result.
            estimates.mapNotNull { (id, v) ->
                val n = v.jsonPrimitive.longOrNull ?: return@mapNotNull null
                if (n > 0L) id to n else null
            }.toMap()
        }
    } catch (e: Throwable) {
        Log.w("WarboardApi", "fetchEnemyStats failed: ${e.message}")
        emptyMap()
    }
}
