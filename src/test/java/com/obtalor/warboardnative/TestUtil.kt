package com.obtalor.warboardnative

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.compose.ui.test.hasText
import androidx.datastore.preferences.core.edit
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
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
                // encodedPath leaves out the query, so keys match on the path alone.
                val path = request.requestUrl?.encodedPath ?: ""
                // First match wins, by prefix, so list a longer key before a shorter one that
                // prefixes it; a key with no method matches any method.
                val route = routes.firstOrNull { (k, _) ->
                    "${request.method} $path".startsWith(k) || path.startsWith(k)
                }
                // Unmatched requests get 404.
                return route?.second?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        // Started here so url() can be called at once.
        start()
    }

/**
 * Starts a test from empty settings and leaves nothing running behind it. Declare it as the outer rule
 * (`@get:Rule(order = 0)`, a compose rule `order = 1`): it clears the saved settings, the game-API address and
 * a pending tab before the activity starts; after the activity, and with it its view models, is gone, it clears
 * the view models built through [viewModel], closes the live stream, lets the calls under way finish and only
 * then shuts down the servers started through [server], so that no poll outlives its test or its server.
 */
class IsolatedApp : ExternalResource() {
    private val servers = mutableListOf<MockWebServer>()
    private val stores = mutableListOf<ViewModelStore>()

    /** A [mockServer] shut down after the test. */
    fun server(vararg routes: Pair<String, (RecordedRequest) -> MockResponse>): MockWebServer =
        mockServer(*routes).also { servers += it }

    /** A view model built by the app's factory, cleared (its polls cancelled) after the test. */
    fun <T : ViewModel> viewModel(type: Class<T>): T =
        ViewModelProvider(ViewModelStore().also { stores += it }, WarboardVMFactory(appContext as Application))[type]

    /**
     * Runs before the compose rule launches the activity, which is why this rule must be order 0.
     */
    override fun before() {
        clearPrefs()
        System.clearProperty("warboard.tornBase")
        DeepLinkBus.pendingTab = null
    }

    override fun after() {
        // Clearing the stores cancels their view models' polls before the wait starts.
        stores.forEach { it.clear() }
        RealtimeStream.disconnect()
        // Quiet for 200 ms: no backend or game-API call running, the main looper drained.
        val end = System.currentTimeMillis() + 10_000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < 200 && System.currentTimeMillis() < end) {
            if (WarboardApi.http.dispatcher.runningCallsCount() + TornApi.http.dispatcher.runningCallsCount() > 0) {
                quietSince = System.currentTimeMillis()
            }
            Thread.sleep(20)
            // Idles the main looper each step so callbacks posted by finished calls run before the
            // servers go.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Shut down only after the quiet period, so no poll still under way meets a closed server.
        servers.forEach { it.shutdown() }
    }
}

/** Lets background work land: real time for IO threads, the main looper, and the Compose clock. */
fun ComposeTestRule.settle(ms: Long = 500) {
    // Each 20 ms step moves real time, the main looper and the Compose clock forward together; the
    // 500 ms default is 25 steps.
    val end = System.nanoTime() + ms * 1_000_000
    while (System.nanoTime() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        mainClock.advanceTimeBy(20)
        waitForIdle()
    }
}

/** Points the app at [server] (the game API under /torn), saves Bob's key and opens [tab] once signed in. */
fun ComposeTestRule.signInAndOpen(server: MockWebServer, tab: String) {
    // The game API lives under /torn on the same server, so game routes are keyed "GET /torn/...".
    System.setProperty("warboard.tornBase", server.url("/torn").toString())
    saveSettings("key-bob", server.url("/").toString())
    awaitText(tab)
    onNodeWithText(tab).performClick()
}

/** Settles until a node whose text contains [text] exists; fails after [timeoutMs]. */
fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 8000) {
    val end = System.currentTimeMillis() + timeoutMs
    // Substring match, so a label only has to contain the text.
    while (onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "no node with text '$text'" }
        settle(50)
    }
}
