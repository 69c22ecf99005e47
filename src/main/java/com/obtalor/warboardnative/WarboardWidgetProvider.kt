/*
 * Keeps every placed Warboard home-screen widget showing the first war returned for the signed-in
 * faction. onUpdate paints a placeholder on each id at once, and then it, onEnabled and the public
 * refresh all launch refreshAll on one IO coroutine scope held in the companion object. refreshAll
 * reads the base URL and auth, fetches the wars and a poll for the first war, builds title, score
 * and status strings, and pushes one RemoteViews to all widget ids. Each view, placeholder or
 * refreshed, opens MainActivity on its war tab when tapped.
 */
package com.obtalor.warboardnative

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Home-screen widget showing the current war's enemy, score and ETA. It is refreshed
 * from [onUpdate], [onEnabled] and [refresh].
 */
class WarboardWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Placeholders are set before the network-bound refresh starts, so each id shows something
        // at once; refreshAll later overwrites them.
        for (id in appWidgetIds) renderPlaceholder(context, appWidgetManager, id)
        scope.launch { refreshAll(context) }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scope.launch { refreshAll(context) }
    }

    private fun renderPlaceholder(context: Context, mgr: AppWidgetManager, id: Int) {
        val views = RemoteViews(context.packageName, R.layout.widget_warboard)
        views.setTextViewText(R.id.widget_title, "Warboard")
        views.setTextViewText(R.id.widget_score, "\u2014")
        views.setTextViewText(R.id.widget_eta, "tap to refresh")
        views.setOnClickPendingIntent(R.id.widget_root, openAppIntent(context))
        mgr.updateAppWidget(id, views)
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call resolve to the same PendingIntent
     * with its extras replaced; FLAG_IMMUTABLE stops the launcher from altering the intent.
     */
    private fun openAppIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("deep_link_tab", "war")
        }
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    companion object {
        private const val TAG = "WarboardWidget"
        /**
         * The scope lives in the companion so it outlasts each short-lived provider instance;
         * SupervisorJob keeps one failed refresh from cancelling others in the scope.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * Nudge every instance of the widget to re-read Warboard state.
         */
        fun refresh(context: Context) {
            // The application context is passed so the launched work keeps no reference to the
            // caller's context.
            scope.launch { refreshAll(context.applicationContext) }
        }

        private suspend fun refreshAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val component = ComponentName(context, WarboardWidgetProvider::class.java)
            val ids = mgr.getAppWidgetIds(component)
            // With no placed widgets, nothing is fetched.
            if (ids.isEmpty()) return

            try {
                val (_, baseUrl) = Prefs.snapshot(context)
                val auth = AuthRepository.ensureAuth(context)
                val title: String
                val score: String
                val eta: String
                // A null auth ends the refresh with a prompt and makes no network call.
                if (auth == null) {
                    title = "Warboard"
                    score = "\u2014"
                    eta = "Set API key in app"
                } else {
                    val wars = WarboardApi.fetchWars(baseUrl, auth.factionId, auth.token)
                    // Only the first war in the list is shown; an empty list gives "No active
                    // war".
                    val war = wars.firstOrNull()
                    if (war == null) {
                        title = "Warboard"
                        score = "\u2014"
                        eta = "No active war"
                    } else {
                        val poll = fetchPoll(baseUrl, war.warId, auth.token)
                        // A null poll falls back to the enemy faction id for the title and a dash
                        // for the score.
                        title = poll?.enemyFactionName ?: "Enemy ${war.enemyFactionId}"
                        score = poll?.let { "${it.myScore} \u2013 ${it.enemyScore}" } ?: "\u2014"
                        val etaBuilder = StringBuilder()
                        if (poll != null && poll.targetScore > 0) {
                            etaBuilder.append("/ ${poll.targetScore}")
                        }
                        if (poll != null && poll.hoursRemaining > 0) {
                            if (etaBuilder.isNotEmpty()) etaBuilder.append("  \u00b7  ")
                            // Hours become whole minutes, truncated, then split: 2.5 gives 150
                            // minutes and "ETA 2h 30m"; 0.75 gives 45 and "ETA 45m".
                            val totalMin = (poll.hoursRemaining * 60).toInt()
                            val h = totalMin / 60
                            val m = totalMin % 60
                            etaBuilder.append(if (h > 0) "ETA ${h}h ${m}m" else "ETA ${m}m")
                        }
                        // Only targets whose activity is exactly "online" are counted.
                        val online = war.targets.count { it.activity == "online" }
                        val total = war.targets.size
                        if (total > 0) {
                            if (etaBuilder.isNotEmpty()) etaBuilder.append("  \u00b7  ")
                            etaBuilder.append("$online/$total online")
                        }
                        // When no part was added, for example a null poll and no targets, the line
                        // shows the enemy faction id.
                        eta = etaBuilder.toString().ifBlank { "${war.enemyFactionId}" }
                    }
                }

                val views = RemoteViews(context.packageName, R.layout.widget_warboard)
                views.setTextViewText(R.id.widget_title, title)
                views.setTextViewText(R.id.widget_score, score)
                views.setTextViewText(R.id.widget_eta, eta)
                views.setOnClickPendingIntent(R.id.widget_root, openAppIntentStatic(context))
                // One RemoteViews is shared by all ids, so every instance shows identical text.
                for (id in ids) mgr.updateAppWidget(id, views)
            } catch (e: Exception) {
                // Any exception from the prefs, auth or network calls is only logged, and the
                // widgets keep what they last showed.
                Log.w(TAG, "Widget refresh failed: ${e.message}")
            }
        }

        /**
         * Mirrors openAppIntent for the companion, which has no provider instance; both build the
         * same PendingIntent.
         */
        private fun openAppIntentStatic(context: Context): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("deep_link_tab", "war")
            }
            return PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
    }
}
