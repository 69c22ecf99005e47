/*
 * Drives the Settings screen against one MockWebServer that stands in for the backend's sign-in,
 * app-update, war-target, broadcast-roles and log endpoints. The route handlers read the mutable
 * fields `auth`, `latest` and `targetCode` on every request, so a test can change one of them
 * partway through to make the next response differ. `keys` and `rolesBody` record what the app
 * posted. `setUp` runs after `IsolatedApp` has cleared the stored settings, and it points the
 * game-API base property at the same server. The admin tests first call `openSettingsTab`, which
 * saves a key and the server URL and then waits until the signed-in UI shows the Settings tab.
 */
package com.obtalor.warboardnative

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// ── J3, J4: the Settings screen and its admin section ───────────────────────

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so the settings are cleared before
     * MainActivity starts, and the servers are shut down only after the activity is gone.
     */
    @get:Rule(order = 0) val app = IsolatedApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Holds the request body of every sign-in call, in order; the save test checks the last one.
     */
    private val keys = mutableListOf<String>()
    private var auth = authBody()
    /**
     * The update test raises this from 99 to 100, which turns the second check from "Up to date."
     * into "Update found: 1.0.100".
     */
    private var latest = 99
    /**
     * HTTP status for the target POST; the admin test sets 400, and the body "nope" then appears
     * as "Error: nope".
     */
    private var targetCode = 200
    private var rolesBody = ""
    private lateinit var server: MockWebServer
    /**
     * A getter, so it reads `server` only after `setUp` has assigned it; the URL ends in "/", so
     * "${url}app.apk" builds the APK path.
     */
    private val url get() = server.url("/").toString()

    @Before fun setUp() {
        // A request goes to the first route whose key starts "METHOD /path", and any unmatched
        // request gets a 404.
        server = app.server(
            "POST /api/auth/native" to { keys += it.body.readUtf8(); json(auth) },
            "GET /api/app/latest" to { json("""{"versionCode":$latest,"versionName":"1.0.$latest","url":"${url}app.apk"}""") },
            "GET /app.apk" to { json("apk") },
            "GET /api/factions/9/wars" to { json("""{"wars":[{"warId":"w1"}]}""") },
            "POST /api/warboard/wars/w1/target" to { json("nope", targetCode) },
            "POST /api/warboard/settings/broadcast-roles" to { rolesBody = it.body.readUtf8(); json("{}") },
            "GET /api/admin/pm2-logs" to { json("""{"out":"out-line","err":"err-line"}""") },
        )
        // Game-API calls go to this same server, and any path without a route is answered with
        // 404.
        System.setProperty("warboard.tornBase", url)
    }

    /**
     * Picks the i-th text-input node in semantics order and scrolls to it; indices follow the
     * screen layout: 0 is the key, 1 the URL, 2 the war goal and 4 the roles.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i].apply { performScrollTo() }
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Signs in with [auth] and opens the Settings tab. */
    private fun openSettingsTab() {
        // Sign-in answers with the current `auth`, so a test must set `auth` before calling this
        // method, because it decides which admin parts appear.
        saveSettings("k", url)
        rule.awaitText("Faction")
        rule.onNodeWithText("Settings").performClick()
        rule.awaitText("Check for updates")
    }

    @Test fun saveTrimsKeyAndUrlAndReauthenticates() {
        rule.awaitText("Torn API key")
        rule.settle() // the stored values load first
        // The spaces around both values check trimming: "  key1 " must be stored as "key1".
        field(0).performTextReplacement("  key1 ")
        field(1).performTextReplacement(" $url ")
        tap("Save")
        rule.awaitText("Faction")
        assertEquals("key1" to url, runBlocking { Prefs.snapshot(appContext) })
        // The new key must appear as a quoted JSON string in the latest sign-in body.
        assertTrue(keys.last().contains("\"key1\""))
    }

    @Test fun pushSwitchIsStoredAndObeyed() {
        // Unset types are enabled.
        assertEquals(PushPrefs.ALL_TYPES.associateWith { true }, runBlocking { PushPrefs.snapshot(appContext) })
        rule.awaitText("Vault requests")
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick() // after the chain pin
        rule.settle()
        assertFalse(runBlocking { PushPrefs.isEnabled(appContext, "vault_request") })
        // Builds the messaging service through Robolectric's lifecycle and passes messages to it
        // directly.
        val service = Robolectric.buildService(WarboardMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("type" to "vault_request", "title" to "V")))
        service.onMessageReceived(RemoteMessage(mapOf("type" to "oc_completed", "title" to "O")))
        val posted = shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications
        // single() fails on zero or two notifications, so only the still-enabled type may post a
        // notification.
        assertEquals("O", posted.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun updateCheckUpToDateThenFoundAndInstalled() {
        runBlocking { Prefs.setWarboardBase(appContext, url) }
        rule.awaitText("Check for updates")
        tap("Check for updates")
        rule.awaitText("Up to date.")
        latest = 100
        tap("Check for updates")
        rule.awaitText("Update found: 1.0.100")
        rule.settle()
        // After an update is found, the app starts an activity with the APK MIME type, which hands
        // the download to the package installer.
        val install = shadowOf(rule.activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun adminSetsGoalKeepsItOnErrorAndSavesRoles() {
        // With the Leader position, the admin section with the war goal and broadcast roles is
        // shown.
        auth = authBody(position = "Leader")
        openSettingsTab()
        rule.awaitText("Active war: #w1")
        field(2).performTextReplacement("12500")
        tap("Set")
        rule.awaitText("Target set to 12,500")
        // The next Set fails with 400, and the shown goal must stay at 12,500 rather than change
        // to 999.
        targetCode = 400
        field(2).performTextReplacement("999")
        tap("Set")
        rule.awaitText("Error: nope")
        rule.onNodeWithText("Current: 12,500").assertExists()
        // Roles are split on commas, trimmed, lowercased, blanks dropped.
        field(4).performTextReplacement(" Admin, ,MOD ")
        tap("Save roles")
        rule.awaitText("Allowed: admin, mod")
        assertEquals("""{"roles":["admin","mod"]}""", rolesBody)
        // A Leader gets the admin section but not the logs button.
        rule.onNodeWithText("View PM2 logs").assertDoesNotExist()
    }

    @Test fun ownerSeesLogsDialogWithOutAndErr() {
        // With player id 100001, the logs button appears and the faction admin section does not.
        auth = authBody(id = "100001")
        openSettingsTab()
        rule.awaitText("View PM2 logs")
        rule.onNodeWithText("Admin — Faction settings").assertDoesNotExist()
        tap("View PM2 logs")
        rule.awaitText("out-line")
        // Tapping "err" switches the dialog to the err stream's text.
        rule.onNodeWithText("err").performClick()
        rule.awaitText("err-line")
    }
}
