/*
 * Requests the broadcast roles endpoint with the JWT as a bearer token and returns the role
 * strings from the response's "roles" array. A non-success status, unparsable or non-object JSON,
 * a missing array or any thrown error all give an empty list, so callers never see an exception.
 */
package com.obtalor.warboardnative

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

internal suspend fun fetchBroadcastRoles(baseUrl: String, jwt: String): List<String> {
    val trimmed = baseUrl.trimEnd('/')
    val url = "$trimmed/api/broadcast/roles"
    val request = Request.Builder().url(url).get().header("Authorization", "Bearer $jwt").build()
    return runCatching {
        WarboardApi.http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) emptyList()
            else {
                val body = response.body?.string().orEmpty()
                val root = WarboardApi.json.parseToJsonElement(body).jsonObject
                val arr = root["roles"] as? JsonArray ?: return@use emptyList()
                // A JSON null entry is dropped by contentOrNull, but an object or array entry
                // makes jsonPrimitive throw, and runCatching then turns the whole response into an
                // empty list.
                arr.mapNotNull { it.jsonPrimitive.contentOrNull }
            }
        }
    }.getOrElse { emptyList() }
}
