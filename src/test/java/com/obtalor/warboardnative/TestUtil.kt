package com.obtalor.warboardnative

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.datastore.preferences.core.edit
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// ── Shared test helpers ──────────────────────────────────────────────────────

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Saves the Torn key and the backend URL, as the Settings screen does. */
fun saveSettings(key: String, baseUrl: String) = runBlocking {
    Prefs.setApiKey(appContext, key)
    Prefs.setWarboardBase(appContext, baseUrl)
}

/** Empties the app's DataStore (a process singleton shared by all tests). */
fun clearPrefs() = runBlocking { appContext.prefsDataStore.edit { it.clear() } }

/** A JSON response. */
fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/**
 * A started MockWebServer that answers each request with the first route whose key ("GET /api/x", or a path
 * prefix without the method) matches the start of "METHOD /path"; anything else gets 404.
 */
fun mockServer(vararg routes: Pair<String, (RecordedRequest) -> MockResponse>): MockWebServer =
    MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath ?: ""
                val route = routes.firstOrNull { (k, _) ->
                    "${request.method} $path".startsWith(k) || path.startsWith(k)
                }
                return route?.second?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        start()
    }

/** Lets background work land: real time for IO threads, the main looper, and the Compose clock. */
fun ComposeTestRule.settle(ms: Long = 500) {
    val end = System.nanoTime() + ms * 1_000_000
    while (System.nanoTime() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        mainClock.advanceTimeBy(20)
        waitForIdle()
    }
}

/** Settles until a node whose text contains [text] exists; fails after [timeoutMs]. */
fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 8000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "no node with text '$text'" }
        settle(50)
    }
}
