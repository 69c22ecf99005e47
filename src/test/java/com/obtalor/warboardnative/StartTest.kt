/*
 * Launches MainActivity twice through ActivityScenario, with an empty compose rule that attaches
 * to whichever activity is running. The first launch has no saved key and must show the key field.
 * The second launch comes after a key and a backend URL are saved, carries the "oc" deep-link
 * extra, and waits until the Faction tab is selected.
 */
package com.obtalor.warboardnative

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: the launcher activity shows the app and follows a notification's or the widget's tab. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val app = IsolatedApp()
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun startShowsSettingsWithoutKeyThenDeepLinkOpensTab() {
        // use() closes the scenario, so the second launch is a new activity that reads the intent
        // extra.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.awaitText("Torn API key")
        }

        val server = app.server("POST /api/auth/native" to {
            json("""{"jwt":"tok","player":{"id":"100002","name":"Bob","position":"Member"},"faction":{"id":"9","name":"Us"}}""")
        })
        saveSettings("key-bob", server.url("/").toString())
        // The test expects the "oc" extra to select the tab labelled Faction.
        val intent = Intent(appContext, MainActivity::class.java).putExtra("deep_link_tab", "oc")
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.awaitText("Faction")
            val end = System.currentTimeMillis() + 5000
            // The tab may be selected after the first frame, so this polls for up to 5 s before it
            // fails.
            while (rule.onAllNodes(hasText("Faction") and isSelected()).fetchSemanticsNodes().isEmpty()) {
                check(System.currentTimeMillis() < end) { "Faction tab not selected" }
                rule.settle(100)
            }
        }
    }
}
