/*
 * Sends an authenticated DELETE for one chat message and maps the reply to AdminResult, using the
 * status code or the exception message as the error text.
 */
package com.obtalor.warboardnative

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Delete a chat message. DELETE /api/chat/{warId}/{msgId} */
suspend fun WarboardApi.deleteChatMessage(
    baseUrl: String,
    warId: String,
    msgId: String,
    jwt: String,
): AdminResult = withContext(Dispatchers.IO) {
    // Both ids are form-encoded before going into the path, so a "/" in an id cannot add a
    // segment, and spaces become "+".
    val url = "${baseUrl.trimEnd('/')}/api/chat/${URLEncoder.encode(warId, "UTF-8")}/${URLEncoder.encode(msgId, "UTF-8")}"
    val request = Request.Builder().url(url).delete()
        .header("Authorization", "Bearer $jwt").build()
    try {
        http.newCall(request).execute().use { if (it.isSuccessful) AdminResult.Ok else AdminResult.Error("HTTP ${it.code}") }
    } catch (e: Throwable) {
        AdminResult.Error(e.message ?: "network")
    }
}
