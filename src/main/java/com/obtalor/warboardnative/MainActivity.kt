/*
 * Sets up the app's Compose entry point: a dark Material 3 theme wraps a root that places AppNav
 * inside AuthGate, passing the Application to both. The activity copies a deep-link tab extra into
 * DeepLinkBus.pendingTab from the launching intent and from each later intent it receives.
 */
package com.obtalor.warboardnative

import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
private fun WarboardTheme(content: @Composable () -> Unit) {
    val colors = darkColorScheme(
        primary = Color(0xFFFACC15),
        onPrimary = Color(0xFF0F1A2E),
        secondary = Color(0xFF166534),
        background = Color(0xFF0A1322),
        surface = Color(0xFF111B2E),
        onSurface = Color(0xFFE5E7EB),
        error = Color(0xFFEF4444),
    )
    // The default Typography is used, and the full-size Surface paints the background color behind
    // all content.
    MaterialTheme(colorScheme = colors, typography = Typography()) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = colors.background,
        ) { content() }
    }
}

@Composable
fun AppRoot(application: Application) {
    AuthGate(application) { AppNav(application) }
}

/**
 * The launcher activity. A notification or the widget opens it with a `deep_link_tab` extra, which is
 * handed to [DeepLinkBus] for [AppNav] to navigate to.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so any pending tab is already set when the first
        // composition starts.
        handleDeepLink(intent)
        setContent { WarboardTheme { AppRoot(application) } }
    }

    override fun onNewIntent(intent: Intent) {
        // Intents delivered to an already running instance arrive here, and a new tab overwrites
        // any that is still pending.
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent?) {
        // A null intent or a missing extra leaves an earlier pending tab unchanged.
        intent?.getStringExtra("deep_link_tab")?.let { DeepLinkBus.pendingTab = it }
    }
}
