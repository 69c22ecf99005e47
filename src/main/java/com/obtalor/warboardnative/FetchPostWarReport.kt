/*
 * Fetches a war's post-war report by POSTing an empty JSON object with a bearer token on the IO
 * dispatcher. A non-2xx status, an unparsable body, a missing or non-object "report" field, or a
 * thrown network error all give null rather than an exception.
 */
package com.obtalor.warboardnative

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun fetchPostWarReport(baseUrl: String, warId: String, jwt: String): JsonObject? {
    return withContext(Dispatchers.IO) {
        // The war id is URL-encoded so it stays inside its path segment, and trailing slashes on
        // the base are trimmed so the path has no double slash.
        val url = "${baseUrl.trimEnd('/')}/api/wars/${URLEncoder.encode(warId, "UTF-8")}/post-war-report"
        val req = Request.Builder().url(url)
            .post("{}".toRequestBody(WarboardApi.JSON_MIME))
            .header("Authorization", "Bearer $jwt")
            .build()
        runCatching {
            WarboardApi.http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@use null
                val obj = runCatching { WarboardApi.json.parseToJsonElement(r.body?.string() ?: "").jsonObject }.getOrNull()
                obj?.get("report") as? JsonObject
            }
        }.getOrNull()
    }
}
