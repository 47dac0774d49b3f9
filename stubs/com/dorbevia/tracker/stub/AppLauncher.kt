/*
 * Starts the app as a device would, under Robolectric (the Android host here): MainActivity through
 * the real DorbeViaApplication, against the game server at the configured address (the stand-in by
 * default). It plays the steps given in the system property "steps", prints the texts on screen
 * and the activities the last step asked to start, and saves target/screen.png where native graphics
 * works. Steps, separated by ';':
 *   type <field>=<text> | click <text> | wait <text> (scrolling a list to it) | fix <lat>,<lon> | back | restart | link <uri> (first step only)
 * click taps what is on top (a menu, popup or dialog first): a platform dialog's button, or a node by
 * its text or content description; a text with no click action presses the control nearest to its
 * right on its row. type puts the text in place of what the field holds.
 */
package com.dorbevia.tracker.stub

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorbevia.tracker.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Test
    fun run() {
        val host = DeviceHost(app).apply { grantLocation() }
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        val intent = Intent(app, MainActivity::class.java)
        steps.firstOrNull()?.takeIf { it.startsWith("link ") }?.let {
            intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it.removePrefix("link "))
        }
        scenario = ActivityScenario.launch(intent)
        settle(host)
        try {
            play(steps, host)
        } finally {
            show(host)
            host.stopAll()
            scenario.close()
        }
    }

    private fun play(steps: List<String>, host: DeviceHost) {
        for (step in steps) {
            val (verb, arg) = step.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            println("> $step")
            while (shadowOf(app).nextStartedActivity != null) Unit
            when (verb) {
                "type" -> compose.onNodeWithText(arg.substringBefore('=')).performTextReplacement(arg.substringAfter('='))
                "click" -> click(arg)
                "wait" -> compose.waitUntil(20_000) {
                    host.pump()
                    compose.onAllNodesWithText(arg, substring = true).fetchSemanticsNodes().isNotEmpty() || scrolledTo(arg)
                }
                "fix" -> arg.split(',').let { host.fix(it[0].toDouble(), it[1].toDouble()) }
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "restart" -> {
                    scenario.close()
                    scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java))
                }
            }
            settle(host)
        }
    }

    private fun click(text: String) {
        platformButton(text)?.let { it.performClick(); return }
        val popup = hasAnyAncestor(isPopup())
        val dialog = hasAnyAncestor(isDialog())
        val clickable = hasClickAction()
        val node = compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes()
            .minWithOrNull(compareBy({ !popup.matches(it) }, { !dialog.matches(it) }, { !clickable.matches(it) }))
            ?: error("nothing on screen shows $text")
        val target = if (clickable.matches(node)) node else controlRightOf(node)
        compose.onNode(SemanticsMatcher("node ${target.id}") { it.id == target.id }).let {
            runCatching { it.performScrollTo() }
            it.performClick()
        }
    }

    /** Scrolls a list to an item with the text, as a user looking for it would. */
    private fun scrolledTo(text: String) = compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().indices.any {
        runCatching { compose.onAllNodes(hasScrollToIndexAction())[it].performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /** The button of a showing platform dialog (a date or time picker, say) that bears the text. */
    private fun platformButton(text: String) = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.let { d -> listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL).map { d.getButton(it) } }
        ?.firstOrNull { it != null && it.isShown && it.text.toString() == text }

    /** The clickable (a button or switch) on the text's row nearest to its right, as a finger would find it. */
    private fun controlRightOf(node: SemanticsNode): SemanticsNode {
        val root = rootOf(node)
        val box = node.boundsInRoot
        return compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { rootOf(it) == root && it.boundsInRoot.left >= box.right - 1 && box.center.y in it.boundsInRoot.top..it.boundsInRoot.bottom }
            .minByOrNull { it.boundsInRoot.left } ?: error("no control to the right of ${node.config}")
    }

    private fun rootOf(node: SemanticsNode) = generateSequence(node) { it.parent }.last().id

    private fun show(host: DeviceHost) {
        println("---- screen ----")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            println("started activity: ${started.action ?: started.component?.shortClassName}")
            @Suppress("DEPRECATION")
            started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                println("  title: ${started.getCharSequenceExtra(Intent.EXTRA_TITLE)}")
                println("  text: ${it.getStringExtra(Intent.EXTRA_TEXT)}")
            }
        }
        println("services running: ${host.runningServices.map { it.shortClassName }}")
        runCatching {
            val view = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
                ?: run { var v: android.view.View? = null; scenario.onActivity { v = it.window.decorView }; v!! }
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${png.absolutePath}")
        }.onFailure { println("no screenshot: ${it.message}") }
    }

    private fun settle(host: DeviceHost) = repeat(5) {
        host.pump()
        compose.waitForIdle()
        Thread.sleep(200)
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("($it)") }
        node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { println(if (it == ToggleableState.On) "[on]" else "[off]") }
        node.children.forEach { printTexts(it) }
    }
}
