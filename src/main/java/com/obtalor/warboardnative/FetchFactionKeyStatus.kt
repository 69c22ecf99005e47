/*
 * Asks the server whether a faction key is stored and, if so, its last four characters, building a
 * FactionKeyStatus. It returns null on a non-success status or any thrown error, so callers can
 * tell a failed check from a "not stored" answer.
 */
package com.obtalor.warboardnative

import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

internal suspend fun fetchFactionKeyStatus(baseUrl: String, jwt: String): FactionKeyStatus? {
    val trimmed = baseUrl.trimEnd('/')
    val url = "$trimmed/api/faction-key/status"
    val request = Request.Builder().url(url).get().header("Authorization", "Bearer $jwt").build()
    return runCatching {
        WarboardApi.http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) null
            else {
                val body = response.body?.string().orEmpty()
                val root = WarboardApi.json.parseToJsonElement(body).jsonObject
                // A missing or non-boolean "stored" reads as false, and a missing or JSON-null
                // "last4" stays null. A body that is not a JSON object throws here, which makes
                // the result null.
                FactionKeyStatus(
                    root["stored"]?.jsonPrimitive?.booleanOrNull ?: false,
                    root["last4"]?.jsonPrimitive?.contentOrNull
                )
            }
        }
    }.getOrNull()
}
