package com.obtalor.warboardnative

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import kotlinx.coroutines.runBlocking

/**
 * Links into the game's site: a player's profile page, opened in a Custom Tab when Settings'
 * open-in-app switch is on, else in the browser.
 */
object TornLinks {
    fun profile(id: String): String = "https://www.obtalor.com/profiles.php?XID=$id"

    fun open(context: Context, url: String) {
        val uri = Uri.parse(url)
        if (runBlocking { Prefs.linkOpenInApp(context) }) CustomTabsIntent.Builder().build().launchUrl(context, uri)
        else context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
