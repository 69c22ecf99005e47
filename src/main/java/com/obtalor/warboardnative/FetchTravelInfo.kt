/*
 * Fetches per-member travel state for a war with an authenticated GET on the IO dispatcher. The
 * result is keyed by the member ids found in the response's travels object. A non-2xx status, a
 * missing body, a missing travels object, malformed JSON or a network error all give an empty map.
 * Only thrown errors are logged as warnings.
 */
package com.obtalor.warboardnative

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Request

internal suspend fun fetchTravelInfo(baseUrl: String, warId: String, jwt: String): Map<String, TravelInfo> {
    return withContext(Dispatchers.IO) {
        val url = "${baseUrl.trimEnd('/')}/api/wars/${URLEncoder.encode(warId, "UTF-8")}/travel-info"
        val req = Request.Builder().url(url).get()
            .header("Authorization", "Bearer $jwt").build()
        runCatching {
            WarboardApi.http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@use emptyMap()
                val text = r.body?.string() ?: return@use emptyMap()
                // This parse is not wrapped on its own, so a malformed body throws here and ends
                // up in the outer getOrElse.
                val root = WarboardApi.json.parseToJsonElement(text).jsonObject
                val travelsEl = root["travels"] as? JsonObject ?: return@use emptyMap()
                // Entries whose value is not an object are dropped. Missing or mistyped fields
                // fall back to 0, an empty string or false instead, so the entry is kept.
                travelsEl.mapNotNull { (id, v) ->
                    val obj = v as? JsonObject ?: return@mapNotNull null
                    id to TravelInfo(
                        landingAt = obj["landingAt"]?.jsonPrimitive?.longOrNull ?: 0L,
                        destination = obj["destination"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        returning = obj["returning"]?.jsonPrimitive?.booleanOrNull ?: false,
                        method = obj["method"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    )
                }.toMap()
            }
        }.getOrElse {
            Log.w("WarboardApi", "fetchTravelInfo failed: ${it.message}")
            emptyMap()
        }
    }
}
