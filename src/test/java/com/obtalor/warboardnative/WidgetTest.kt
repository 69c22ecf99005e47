/*
 * Places a home-screen widget through Robolectric's AppWidgetManager shadow, against a stub
 * backend with one war and one poll result. The `until` helper re-reads the widget's ETA TextView
 * until it matches, idling the main looper, because the provider fills the views from background
 * calls. Clicking the widget must start MainActivity with the "war" deep-link tab. The test then
 * empties the war list, calls refresh and expects "No active war".
 */
package com.obtalor.warboardnative

import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// ── J13: home-screen widget ──────────────────────────────────────────────────

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule val app = IsolatedApp()

    @Test fun placedWidgetShowsWarOrNoWarAndOpensWarTab() {
        // One of the two enemies is online, which the widget shows as "1/2 online".
        var wars = """{"wars":[{"warId":"7","enemyFactionId":"5","enemyStatuses":{
            "1":{"name":"A","activity":"online"},"2":{"name":"B","activity":"idle"}}}]}"""
        val server = app.server(
            "POST /api/auth/native" to { json("""{"jwt":"tok","player":{"id":"100002","name":"Bob",
                "position":"Member"},"faction":{"id":"9","name":"Us"}}""") },
            "GET /api/factions/9/wars" to { json(wars) },
            "GET /api/poll" to { json("""{"enemyFactionName":"Reds","warScores":{"myScore":1200,
                "enemyScore":800},"warTarget":{"value":5000},"warEta":{"hoursRemaining":2.5}}""") },
        )
        saveSettings("key1", server.url("/").toString())
        val widgets = shadowOf(AppWidgetManager.getInstance(appContext))
        val id = widgets.createWidget(WarboardWidgetProvider::class.java, R.layout.widget_warboard)
        // Fetches the current view on every read, so each read sees the provider's latest update.
        val text = { res: Int -> widgets.getViewFor(id).findViewById<TextView>(res).text.toString() }
        // Polls for up to 8 s, advancing the main looper 20 ms per step.
        val until = { want: String ->
            val end = System.currentTimeMillis() + 8000
            while (text(R.id.widget_eta) != want) {
                check(System.currentTimeMillis() < end) { "widget shows '${text(R.id.widget_eta)}'" }
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            }
        }
        // 5000 comes from warTarget, and 2.5 hours remaining is shown as "2h 30m".
        until("/ 5000  ·  ETA 2h 30m  ·  1/2 online")
        assertEquals("Reds", text(R.id.widget_title))
        assertEquals("1200 – 800", text(R.id.widget_score))
        widgets.getViewFor(id).performClick()
        val opened = shadowOf(appContext as Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals("war", opened.getStringExtra("deep_link_tab"))

        // A var read by the route, so the next fetch returns no wars.
        wars = """{"wars":[]}"""
        // Triggers the update directly instead of waiting for a scheduled one.
        WarboardWidgetProvider.refresh(appContext)
        until("No active war")
    }
}
