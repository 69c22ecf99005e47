/*
 * Sends the player's four bars and three cooldown timers to the backend as one authorized JSON
 * POST, and reduces the outcome to a Boolean. The body is built by string interpolation, and the
 * call runs blocking inside runCatching. Any exception is logged as a warning and becomes false.
 */
package com.obtalor.warboardnative

import android.util.Log
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun reportMyBars(
    baseUrl: String,
    snap: DashboardSnapshot,
    jwt: String
): Boolean {
    // trimEnd removes every trailing slash, so a base ending in "/" or "//" still gives exactly
    // one slash before "api".
    val url = baseUrl.trimEnd('/') + "/api/me/bars"
    // Each value is inserted unquoted, so the body is valid JSON only when every field renders as
    // a JSON number or literal.
    val body = """{
            "bars": {
                "energy":  {"current": ${snap.energy.current}, "maximum": ${snap.energy.maximum}, "fulltime": ${snap.energy.fulltime}},
                "nerve":   {"current": ${snap.nerve.current},  "maximum": ${snap.nerve.maximum},  "fulltime": ${snap.nerve.fulltime}},
                "happy":   {"current": ${snap.happy.current},  "maximum": ${snap.happy.maximum},  "fulltime": ${snap.happy.fulltime}},
                "life":    {"current": ${snap.life.current},   "maximum": ${snap.life.maximum},   "fulltime": ${snap.life.fulltime}}
            },
            "cooldowns": {
                "drug":    ${snap.drugSeconds},
                "medical": ${snap.medicalSeconds},
                "booster": ${snap.boosterSeconds}
            }
        }"""
    val request = Request.Builder()
        .url(url)
        .post(body.toRequestBody(WarboardApi.JSON_MIME))
        .header("Authorization", "Bearer $jwt")
        .build()
    return runCatching {
        // execute blocks the calling thread even inside this suspend function. use closes the
        // response, and any non-2xx status yields false.
        WarboardApi.http.newCall(request).execute().use { it.isSuccessful }
    }.onFailure {
        // Only the exception message is logged, and the failure then maps to false through
        // getOrDefault.
        Log.w("WarboardApi", "reportMyBars failed: ${it.message}")
    }.getOrDefault(false)
}
