/*
 * Wraps the server's OC vault endpoints as suspend functions that run blocking OkHttp calls on the
 * IO dispatcher, sharing one client and one Json parser. Each function strips trailing slashes
 * from baseUrl, builds a URL, and sends the key either URL-encoded in the query (GET, DELETE) or
 * inside a JSON body (POST). It then turns the response into a plain value. Non-2xx statuses,
 * missing bodies, malformed JSON and network exceptions become a default (empty list, 0, empty
 * string, false) rather than being thrown. The claim call is the exception: it returns a
 * ClaimResult that separates success, conflict and error.
 */
package com.obtalor.warboardnative

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ─── HTTP client wrappers ───────────────────────────────────────────────────

object WarboardOcApi {
    /**
     * Connecting may take at most 10 seconds and each read at most 15, so a stalled server ends in
     * an exception, which runCatching turns into the function's default result.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }
    private val JSON_MIME = "application/json".toMediaType()

    /**
     * Fetch every entry currently in the server's OC vault-request
     * queue.
     */
    suspend fun fetchVaultRequests(baseUrl: String, apiKey: String): List<VaultRequest> = withContext(Dispatchers.IO) {
        val base = baseUrl.trimEnd('/')
        // The key is URL-encoded so characters such as & or + in it cannot split or change the
        // query string.
        val url = "$base/api/oc/vault-requests?key=${URLEncoder.encode(apiKey, "UTF-8")}"
        val req = Request.Builder().url(url).get().build()
        // Server may return either an array of request objects OR
        // a thin `{ requests: [...] }` envelope. Parse defensively so
        // both shapes work.
        runCatching {
            val body = http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyList()
                resp.body?.string() ?: return@withContext emptyList()
            }
            val element = json.parseToJsonElement(body)
            // For example, [ {...} ] is used as is, {"requests":[...]} is unwrapped, and
            // {"requests":5} or a bare number yields an empty list.
            val arr = when {
                element is JsonArray -> element
                element is JsonObject && element["requests"] != null ->
                    (element["requests"] as? JsonArray) ?: return@runCatching emptyList()
                else -> return@runCatching emptyList()
            }
            // Array elements that are not objects are dropped, and each object becomes a
            // VaultRequest even when its fields are missing.
            arr.mapNotNull { el -> (el as? JsonObject)?.let(::parseVaultRequest) }
        }.getOrDefault(emptyList())
    }

    /**
     * Pull a single parsed [VaultRequest] out of the server JSON.
     */
    private fun parseVaultRequest(o: JsonObject): VaultRequest {
        // Missing fields or JSON nulls fall back to "" for strings, 0 for numbers and "both" for
        // target. A field holding an object or array makes jsonPrimitive throw, which empties the
        // whole list in fetchVaultRequests.
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: ""
        val requesterId = o["requesterId"]?.jsonPrimitive?.contentOrNull ?: ""
        val requesterName = o["requesterName"]?.jsonPrimitive?.contentOrNull ?: ""
        // longOrNull also accepts a quoted "500", while "1.5" gives null and so 0.
        val amount = o["amount"]?.jsonPrimitive?.longOrNull ?: 0L
        val target = o["target"]?.jsonPrimitive?.contentOrNull ?: "both"
        val createdAt = o["createdAt"]?.jsonPrimitive?.longOrNull ?: 0L
        return VaultRequest(id, requesterId, requesterName, amount, target, createdAt)
    }

    // ─── Vault Balance ───────────────────────────────────────────────────────

    suspend fun fetchVaultBalance(baseUrl: String, apiKey: String): Long = withContext(Dispatchers.IO) {
        val base = baseUrl.trimEnd('/')
        val url = "$base/api/oc/vault-balance?key=${URLEncoder.encode(apiKey, "UTF-8")}"
        val req = Request.Builder().url(url).get().build()
        runCatching {
            // A non-2xx status or absent body gives null and so 0. {"balance":1200} yields 1200,
            // while {"balance":"abc"} or a non-object body gives 0.
            val body = http.newCall(req).execute().use { it.takeIf { r -> r.isSuccessful }?.body?.string() } ?: return@runCatching 0L
            (json.parseToJsonElement(body).jsonObject["balance"] as? JsonPrimitive)?.longOrNull ?: 0L
        }.getOrDefault(0L)
    }

    // ─── Vault Requests ──────────────────────────────────────────────────────

    /** Submit a vault request to the server. Returns the new request's id
     *  or empty string on failure. */
    suspend fun submitVaultRequest(
        baseUrl: String,
        apiKey: String,
        amount: Long,
        target: String,
    ): String = withContext(Dispatchers.IO) {
        val base = baseUrl.trimEnd('/')
        val url = "$base/api/oc/vault-request"
        // Building the body as a JsonObject escapes quotes and backslashes in apiKey and target.
        val payload = JsonObject(
            mapOf(
                "key" to JsonPrimitive(apiKey),
                "amount" to JsonPrimitive(amount),
                "target" to JsonPrimitive(target),
            )
        ).toString()
        val req = Request.Builder().url(url).post(payload.toRequestBody(JSON_MIME)).build()
        runCatching {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use ""
                val text = resp.body?.string() ?: return@use ""
                json.parseToJsonElement(text).jsonObject["id"]?.jsonPrimitive?.contentOrNull ?: ""
            }
        }.getOrDefault("")
    }

    suspend fun cancelVaultRequest(baseUrl: String, apiKey: String, id: String): Boolean =
        withContext(Dispatchers.IO) {
            val base = baseUrl.trimEnd('/')
            // The id is encoded too, so an id containing "/" becomes %2F and stays one path
            // segment.
            val url = "$base/api/oc/vault-request/${URLEncoder.encode(id, "UTF-8")}?key=${URLEncoder.encode(apiKey, "UTF-8")}"
            val req = Request.Builder().url(url).delete().build()
            runCatching {
                // Only the status counts, and the body is never read.
                http.newCall(req).execute().use { it.isSuccessful }
            }.getOrDefault(false)
        }

    // ─── Claim / Report ──────────────────────────────────────────────────────

    /** POST /api/oc/vault-request/:id/claim with the user's key. */
    suspend fun claimVaultRequest(
        baseUrl: String,
        apiKey: String,
        id: String,
    ): ClaimResult = withContext(Dispatchers.IO) {
        val base = baseUrl.trimEnd('/')
        val url = "$base/api/oc/vault-request/${URLEncoder.encode(id, "UTF-8")}/claim"
        // Encoding the key as a JsonPrimitive adds quotes and escapes, e.g. a"b becomes "a\"b".
        val body = """{"key":${json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(apiKey))}}""".toRequestBody(JSON_MIME)
        val req = Request.Builder().url(url).post(body).build()
        runCatching {
            http.newCall(req).execute().use { resp ->
                when {
                    // Any 2xx counts as success, and the body is ignored.
                    resp.code in 200..299 -> ClaimResult.Ok
                    resp.code == 409 -> {
                        // The server returns
                        // `{ error: "Already claimed by {name}" }`.
                        // Best-effort extraction — defensive against a
                        // body shape change so the toast always
                        // surfaces something sensible.
                        val errBody = resp.body?.string().orEmpty()
                        // {"error":"Already claimed by X"} yields "X". Text without that prefix is
                        // passed through whole, and a non-object body or a missing error falls
                        // back to "another banker".
                        val claimedBy = runCatching {
                            json.parseToJsonElement(errBody).jsonObject["error"]
                                .let { (it as? JsonPrimitive)?.contentOrNull }
                                ?.removePrefix("Already claimed by ")
                        }.getOrNull() ?: "another banker"
                        ClaimResult.Conflict(claimedBy)
                    }
                    else -> ClaimResult.Error("HTTP ${resp.code}")
                }
            }
        }.getOrElse { ClaimResult.Error(it.message ?: "network") }
    }

    /** POST /api/oc/vault-fulfilled to report a delivered vault payout. */
    suspend fun reportVaultFulfillment(
        baseUrl: String,
        apiKey: String,
        recipientId: String,
        amount: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        val base = baseUrl.trimEnd('/')
        val url = "$base/api/oc/vault-fulfilled"
        val payload = buildString {
            append("""{"key":"$apiKey","recipientId":""")
            // recipientId is written as an escaped JSON string and amount as a bare number, e.g.
            // ..."recipientId":"12","amount":500}.
            append(json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(recipientId)))
            append(""","amount":$amount}""")
        }
        val req = Request.Builder().url(url).post(payload.toRequestBody(JSON_MIME)).build()
        runCatching {
            // Returns true only on a 2xx status; exceptions give false.
            http.newCall(req).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }
}
