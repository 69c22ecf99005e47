package com.obtalor.warboardnative

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import com.obtalor.warboardnative.stubs.BackendServer
import com.obtalor.warboardnative.stubs.GameApiServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The app's start here: Robolectric plays the device (this is the app's host, not a test; surefire's includes
 * don't match the name). Starts the two stand-in servers of stubs/servers on 127.0.0.1, points TornApi at the game
 * stand-in, launches MainActivity and reads commands from stdin until EOF or `quit` (`{backend}` in a command stands
 * for the backend's URL):
 *   show [file.png]           print the screen's texts and save a screenshot
 *   tap TEXT                  click the node with that text (or content description), or the switch beside it
 *   press TEXT                long-press the node `tap` would click
 *   type FIELD TEXT           replace the text of the field whose label or text contains FIELD, or of field #N as
 *                             `show` numbers them ("..." for spaces)
 *   wait SECONDS              let background work land (real sleep + main looper + Compose clock)
 *   push TYPE [key=value…]    deliver a push message as the push service would
 *   notifications             list the posted notifications, numbered, and the latest toast
 *   open N [ACTION]           tap notification N, or its action button with that title
 *   widget                    place the home-screen widget and print it
 *   back                      system back
 * Run: tools/launch.sh (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    private var shots = 0
    private var widgetId = 0
    private var fields = 0
    private val services = mutableMapOf<Class<*>, Service>()
    private lateinit var activity: MainActivity
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val nm: NotificationManager get() = context.getSystemService(NotificationManager::class.java)

    @Test
    fun run() {
        val seed = File("stubs/servers/seed.json")
        val backend = BackendServer(seed)
        val game = GameApiServer(seed)
        val backendUrl = backend.start()
        System.setProperty("warboard.tornBase", game.start())
        println("launcher: backend (enter it in Settings as the server URL): $backendUrl")
        backend.seedKeys().forEach { (who, key) -> println("launcher: key of $who: $key") }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        rule.waitForIdle()
        println("launcher: ready")
        val input = System.`in`.bufferedReader()
        try {
            while (true) {
                val cmd = (input.readLine() ?: break).trim().replace("{backend}", backendUrl)
                if (cmd.isEmpty() || cmd.startsWith("#")) continue
                println("> $cmd")
                if (cmd == "quit") break
                try {
                    execute(cmd)
                    runServices()
                } catch (t: Throwable) {
                    println("error: ${t.javaClass.simpleName}: ${t.message?.lineSequence()?.firstOrNull()}")
                }
                System.out.flush()
            }
        } finally {
            scenario.close()
            backend.stop()
            game.stop()
        }
        println("launcher: bye")
    }

    private fun execute(cmd: String) {
        val verb = cmd.substringBefore(' ')
        val rest = cmd.substringAfter(' ', "").trim()
        when (verb) {
            "show" -> show(rest.ifEmpty { "target/launcher/screen-${++shots}.png" })
            "tap" -> {
                val node = find(rest)
                if (SemanticsActions.OnClick in node.fetchSemanticsNode().config) {
                    node.performClick()
                } else {
                    // A label beside a switch: tap the switch on its line.
                    val y = node.fetchSemanticsNode().boundsInRoot.center.y
                    val toggles = rule.onAllNodes(isToggleable())
                    toggles[toggles.fetchSemanticsNodes().withIndex()
                        .minBy { (_, n) -> kotlin.math.abs(n.boundsInRoot.center.y - y) }.index].performClick()
                }
                println("ok")
            }
            "press" -> { find(rest).performTouchInput { longClick() }; rule.waitForIdle(); println("ok") }
            "type" -> {
                val args = tokens(rest)
                require(args.size >= 2) { "usage: type FIELD TEXT" }
                val field = if (args[0].matches(Regex("#\\d+"))) rule.onAllNodes(hasSetTextAction())[args[0].drop(1).toInt() - 1]
                    else rule.onAllNodes(hasSetTextAction() and hasText(args[0], substring = true))[0]
                runCatching { field.performScrollTo() }
                field.performTextReplacement(args.drop(1).joinToString(" "))
                println("ok")
            }
            "wait" -> {
                settle((rest.toDouble() * 1000).toLong())
                println("ok")
            }
            "push" -> {
                val args = tokens(rest)
                require(args.isNotEmpty()) { "usage: push TYPE [key=value…]" }
                val data = mapOf("type" to args[0]) + args.drop(1).associate { it.substringBefore('=') to it.substringAfter('=', "") }
                // Each push creates a fresh service that nothing ever destroys or reuses.
                Robolectric.buildService(WarboardMessagingService::class.java).create().get()
                    .onMessageReceived(RemoteMessage(data))
                println("ok")
            }
            "notifications" -> {
                val all = nm.activeNotifications
                if (all.isEmpty()) println("(no notifications)")
                all.forEachIndexed { i, sbn ->
                    val n = sbn.notification
                    val e = n.extras
                    val actions = n.actions?.joinToString(", ") { it.title } ?: ""
                    println("  ${i + 1}. [${n.channelId}] ${e.getCharSequence("android.title")}: ${e.getCharSequence("android.text")}" +
                        (if (actions.isNotEmpty()) "  actions: $actions" else "") +
                        (if (n.flags and Notification.FLAG_ONGOING_EVENT != 0) "  (ongoing)" else ""))
                }
                toast()
            }
            "open" -> {
                val args = tokens(rest)
                val sbn = nm.activeNotifications.getOrNull((args.firstOrNull()?.toIntOrNull() ?: 0) - 1)
                requireNotNull(sbn) { "usage: open N [ACTION], N as `notifications` numbers them" }
                val n = sbn.notification
                val pi = if (args.size < 2) n.contentIntent
                    else requireNotNull(n.actions?.firstOrNull { it.title == args[1] }) { "no action '${args[1]}'" }.actionIntent
                pi.send()
                shadowOf(Looper.getMainLooper()).idle()   // a broadcast reaches its receiver
                // A started MainActivity (singleTop, on top) gets the intent in onNewIntent, as on the device.
                generateSequence { shadowOf(context as Application).nextStartedActivity }
                    .filter { it.component?.className == MainActivity::class.java.name }
                    .forEach { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, it) }
                // The system removes an auto-cancel notification when it is tapped (not on an action button).
                if (args.size < 2 && n.flags and Notification.FLAG_AUTO_CANCEL != 0) nm.cancel(sbn.tag, sbn.id)
                // Any started activity other than MainActivity is drained above and never
                // launched, unlike on a device.
                rule.waitForIdle()
                println("ok")
            }
            "widget" -> {
                val mgr = AppWidgetManager.getInstance(context)
                if (widgetId == 0) {
                    widgetId = shadowOf(mgr).createWidget(WarboardWidgetProvider::class.java, R.layout.widget_warboard)
                } else {
                    WarboardWidgetProvider.refresh(context)
                }
                settle(1500)
                val v = shadowOf(mgr).getViewFor(widgetId)
                listOf(R.id.widget_title, R.id.widget_score, R.id.widget_eta).forEach {
                    println("  " + v.findViewById<TextView>(it).text)
                }
            }
            "back" -> { activity.onBackPressedDispatcher.onBackPressed(); rule.waitForIdle(); println("ok") }
            else -> println("error: unknown command '$verb' (show, tap, press, type, wait, push, notifications, open, widget, back, quit)")
        }
    }

    /** Plays the device's part for services: runs those the app started, destroys those it stopped. */
    private fun runServices() {
        val app = shadowOf(context as Application)
        while (true) {
            val started = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(started.component!!.className) as Class<out Service>
            // Unlike Android, a service started again while it runs gets no further onStartCommand
            // here, and every start has start id 1.
            if (cls !in services) services[cls] = Robolectric.buildService(cls, started).create().startCommand(0, 1).get()
        }
        while (true) {
            val stopped = app.nextStoppedService ?: break
            services.remove(Class.forName(stopped.component!!.className))?.onDestroy()
        }
    }

    private fun settle(ms: Long) {
        val deadline = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < deadline) {
            Thread.sleep(50)                                                  // IO threads run for real
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))   // Dispatchers.Main posts + delay()
            rule.mainClock.advanceTimeBy(50)                                  // LaunchedEffect delay(), animations
            rule.waitForIdle()                                                // recompose
        }
    }

    private fun show(path: String) {
        rule.waitForIdle()
        println("screen:")
        fields = 0
        for (root in rule.onAllNodes(isRoot()).fetchSemanticsNodes()) describe(root, 1)
        toast()
        println("screenshot: ${RoboCapture.png(RoboCapture.screen(activity), File(path))}")
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()?.let { println("  latest toast: $it") }

    /** The node `tap` and `press` act on: with that text, else that content description; scrolled into view. */
    private fun find(text: String): SemanticsNodeInteraction {
        // Not composed yet in a lazy list: scroll each scrollable until the text shows.
        if (rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()) {
            val lists = rule.onAllNodes(hasScrollToNodeAction())
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(hasText(text)) } }
        }
        val byText = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        require(byText || rule.onAllNodes(hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()) {
            "no node with text or content description '$text'"
        }
        val node = (if (byText) rule.onAllNodes(hasText(text)) else rule.onAllNodes(hasContentDescription(text)))[0]
        runCatching { node.performScrollTo() }   // below the fold: a touch lands only on what is on screen
        return node
    }

    private fun describe(n: SemanticsNode, depth: Int) {
        val c = n.config
        val parts = mutableListOf<String>()
        c.getOrNull(SemanticsProperties.Role)?.let { parts += "[$it]" }
        c.getOrNull(SemanticsProperties.EditableText)?.let { parts += "[field #${++fields} \"${it.text}\"]" }
        c.getOrNull(SemanticsProperties.Text)?.let { t -> parts += t.joinToString(" | ") { "\"${it.text}\"" } }
        c.getOrNull(SemanticsProperties.ContentDescription)?.let { parts += "desc=" + it.joinToString("|") }
        c.getOrNull(SemanticsProperties.ToggleableState)?.let { parts += "state=$it" }
        c.getOrNull(SemanticsProperties.Selected)?.let { if (it) parts += "selected" }
        if (c.contains(SemanticsActions.OnClick)) parts += "(tap)"
        val shown = parts.any { !it.startsWith("(") }
        if (shown) println("  ".repeat(depth) + parts.joinToString(" "))
        n.children.forEach { describe(it, if (shown) depth + 1 else depth) }
    }

    private fun tokens(s: String): List<String> =
        Regex("\"([^\"]*)\"|(\\S+)").findAll(s).map { it.groups[1]?.value ?: it.groups[2]!!.value }.toList()

    companion object {
        /** also runnable as a plain main class */
        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(if (JUnitCore.runClasses(AppLauncher::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
