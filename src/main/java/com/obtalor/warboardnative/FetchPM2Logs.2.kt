package com.obtalor.warboardnative

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Request

/**
 * Returns null on any failure, whether network error, non-2xx status or malformed JSON, since
 * runCatching swallows every exception.
 */
suspend fun fetchPM2Logs(baseUrl: String, jwt: String): PM2Logs? = withContext(Dispatchers.IO) {
    runCatching {
        val base = baseUrl.trimEnd('/')
        val url = "$base/api/admin/pm2-logs"
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Authorization", "Bearer $jwt")
            .build()
        WarboardApi.http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            // A missing body becomes an empty string, which then fails parsing and yields null
            // rather than empty logs.
            val body = resp.body?.string().orEmpty()
            val json = WarboardApi.json.parseToJsonElement(body).jsonObject
            // Absent or null fields default to empty text and timestamp 0.
            PM2Logs(
                out = json["out"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                err = json["err"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                timestamp = json["timestamp"]?.jsonPrimitive?.longOrNull ?: 0L
            )
        }
    }.getOrNull()
}
