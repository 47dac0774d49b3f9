/*
 * Starts the app as a device would, under Robolectric (the Android host here): MainActivity through
 * the real DorbeViaApplication, against the game server at the configured address (the stand-in by
 * default). It plays the steps given in the system property "steps", prints the texts on screen
 * and saves target/screen.png where native graphics works. Steps, separated by ';':
 *   type <field>=<text> | click <text> | wait <text> | fix <lat>,<lon> | back | link <uri> (first step only)
 */
package com.dorbevia.tracker.stub

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorbevia.tracker.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val host = DeviceHost(app).apply { grantLocation() }
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        val intent = Intent(app, MainActivity::class.java)
        steps.firstOrNull()?.takeIf { it.startsWith("link ") }?.let {
            intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it.removePrefix("link "))
        }
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        settle(host)
        try {
            play(steps, host, scenario)
        } finally {
            show(host, scenario)
            host.stopAll()
            scenario.close()
        }
    }

    private fun play(steps: List<String>, host: DeviceHost, scenario: ActivityScenario<MainActivity>) {
        for (step in steps) {
            val (verb, arg) = step.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            println("> $step")
            when (verb) {
                "type" -> compose.onNodeWithText(arg.substringBefore('=')).performTextInput(arg.substringAfter('='))
                "click" -> compose.onAllNodes(hasText(arg) and hasClickAction())[0].let { node ->
                    runCatching { node.performScrollTo() }
                    node.performClick()
                }
                "wait" -> compose.waitUntil(20_000) {
                    host.pump()
                    compose.onAllNodesWithText(arg, substring = true).fetchSemanticsNodes().isNotEmpty()
                }
                "fix" -> arg.split(',').let { host.fix(it[0].toDouble(), it[1].toDouble()) }
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            }
            settle(host)
        }
    }

    private fun show(host: DeviceHost, scenario: ActivityScenario<MainActivity>) {
        println("---- screen ----")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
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
        node.children.forEach { printTexts(it) }
    }
}
