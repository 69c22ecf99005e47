/*
 * Requests a war's scout report, optionally sending the caller's per-member total estimates, all
 * tagged with a single source label. The JSON body is built by hand and POSTed with a bearer token
 * on the IO dispatcher. A successful response holding a report object is parsed by
 * WarboardApi.parseScoutReport into Ok, and every other outcome becomes Error with a message.
 */
package com.obtalor.warboardnative

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun fetchScoutReport(
    baseUrl: String,
    warId: String,
    estimates: Map<String, Long>,
    jwt: String,
    estimateSource: String,
): ScoutReportResult {
    return withContext(Dispatchers.IO) {
        val url = "${baseUrl.trimEnd('/')}/api/wars/${URLEncoder.encode(warId, "UTF-8")}/scout-report"
        // With no estimates the body is an empty object, so no estimates key is sent at all.
        val body = if (estimates.isEmpty()) {
            "{}"
        } else {
            // Build a body that matches the scout-report payload shape:
            // { estimates: { <id>: { total, source } } }
            val sb = StringBuilder("{\"estimates\":{")
            // The flag suppresses the comma before the first entry; for example {a=5, b=7} with
            // source s gives
            // {"estimates":{"a":{"total":5,"source":"s"},"b":{"total":7,"source":"s"}}}.
            var first = true
            for ((id, total) in estimates) {
                if (!first) sb.append(",")
                first = false
                sb.append("\"").append(id).append("\":{\"total\":").append(total)
                    .append(",\"source\":\"").append(estimateSource).append("\"}")
            }
            sb.append("}}")
            sb.toString()
        }
        val req = Request.Builder().url(url)
            .post(body.toRequestBody(WarboardApi.JSON_MIME))
            .header("Authorization", "Bearer $jwt")
            .build()
        runCatching {
            WarboardApi.http.newCall(req).execute().use { r ->
                val text = r.body?.string().orEmpty()
                // The body is parsed before the status is checked so that a failed response can
                // still supply its error field.
                val root = runCatching { WarboardApi.json.parseToJsonElement(text).jsonObject }.getOrNull()
                if (r.isSuccessful) {
                    val report = root?.get("report") as? JsonObject
                        ?: return@use ScoutReportResult.Error("Empty report payload")
                    ScoutReportResult.Ok(WarboardApi.parseScoutReport(report))
                } else {
                    // The reply's string error field is used when present; otherwise the status
                    // code is reported, for example "HTTP 500".
                    val err = root?.get("error")?.jsonPrimitive?.contentOrNull ?: "HTTP ${r.code}"
                    ScoutReportResult.Error(err)
                }
            }
        }.getOrElse { ScoutReportResult.Error(it.message ?: "network") }
    }
}
