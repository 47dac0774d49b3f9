/*
 * Base for the local UI tests. Each test gets a GameServerStub started before it and stopped
 * after, with the app pointed at its address and MainActivity launched through an intent. The
 * helpers wait for, find and type into Compose nodes, and every wait pumps the DeviceHost while it
 * polls.
 */
package com.dorbevia.tracker

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.tracker.stub.DeviceHost
import com.dorbevia.tracker.stub.GameServerStub
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** Starts the stand-in server, points the app at it, and launches MainActivity as the host would. */
abstract class AppHarness {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val server = GameServerStub()
    protected var scenario: ActivityScenario<MainActivity>? = null
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Created on first use; stopServer touches it, so it exists by teardown in every test.
     */
    protected val host by lazy { DeviceHost(app) }

    @Before
    fun startServer() {
        // start returns the base URL, which must be set before the API client is built, since that
        // singleton reads serverBaseUrl once.
        System.setProperty("dorbevia.server", server.start())
    }

    @After
    fun stopServer() {
        scenario?.close()
        host.stopAll()
        server.stop()
    }

    protected fun launch(link: String? = null) {
        scenario?.close()
        val intent = Intent(app, MainActivity::class.java)
        // A link becomes an ACTION_VIEW intent carrying the link as data, the way a deep link
        // arrives.
        link?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        scenario = ActivityScenario.launch(intent)
    }

    protected fun waitFor(text: String, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) {
        // Each poll pumps the host first, then looks for any node whose text contains the given
        // text.
        host.pump()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun waitGone(text: String, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) {
        host.pump()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    protected fun button(text: String): SemanticsNodeInteraction =
        compose.onNode(hasText(text) and hasClickAction())

    /**
     * Appends to the field found by its label text, while replace swaps the whole content.
     */
    protected fun type(field: String, value: String) = compose.onNodeWithText(field).performTextInput(value)

    protected fun replace(field: String, value: String) = compose.onNodeWithText(field).performTextReplacement(value)

    protected fun login(phone: String, password: String) {
        waitFor("手机号")
        type("手机号", phone)
        type("密码", password)
        button("登录").performClick()
    }
}
