/*
 * Posts a new target value for a war with a bearer JWT on the IO dispatcher and maps the call's
 * response or failure to an AdminResult.
 */
package com.obtalor.warboardnative

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /api/war-target; the war id is sent as a JSON string. */
suspend fun setWarTarget(baseUrl: String, warId: String, target: Int, jwt: String): AdminResult = withContext(Dispatchers.IO) {
    val url = baseUrl.trimEnd('/') + "/api/war-target"
    // The target is written as a bare JSON number while the id goes through
    // WarboardApi.jsonString, so target 5 appears as "target":5.
    val body = """{"id":${WarboardApi.jsonString(warId)},"target":$target}""".toRequestBody(WarboardApi.JSON_MIME)
    val req = Request.Builder()
        .url(url)
        .post(body)
        .header("Authorization", "Bearer $jwt")
        .build()
    try {
        WarboardApi.http.newCall(req).execute().use { resp ->
            if (resp.isSuccessful) AdminResult.Ok
            else {
                // A primitive "error" field in a JSON object body becomes the message; a missing
                // field, JSON null or unparsable body yields "HTTP <code>".
                val err = runCatching {
                    WarboardApi.json.parseToJsonElement(resp.body?.string().orEmpty()).jsonObject["error"]?.jsonPrimitive?.contentOrNull
                }.getOrNull()
                AdminResult.Error(err ?: "HTTP ${resp.code}")
            }
        }
    } catch (e: Throwable) {
        AdminResult.Error(e.message ?: "network")
    }
}
