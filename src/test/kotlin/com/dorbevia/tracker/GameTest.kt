/*
 * Plays whole room sessions: entry by deep link after login, claiming prey until a score shows,
 * ending the game and moving the session to another room. Other tests cover the permission and
 * settings buttons, spectator mode and how the radar draws a far blip. Several checks read the
 * running RoomSessionService's store directly.
 */
package com.dorbevia.tracker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorbevia.tracker.data.FakeDataSource
import com.dorbevia.tracker.model.GameRoom
import com.dorbevia.tracker.model.StartMode
import com.dorbevia.tracker.session.RoomSessionService
import com.dorbevia.tracker.ui.radar.RadarBlip
import com.dorbevia.tracker.ui.radar.RadarCanvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1600dp")
class GameTest : AppHarness() {
    /**
     * Looked up on every read, and throws if the service isn't running.
     */
    private val store get() = host.service(RoomSessionService::class.java)!!.store

    private fun enterRoom(roomId: String, grant: Boolean = true) {
        if (grant) host.grantLocation()
        launch()
        login("13800138000", "123456")
        waitFor("你好")
        launch("foxhunting://room/$roomId")
        // A fix is sent before waiting for the own member's row, marked （我）.
        host.fix(39.9042, 116.4074)
        waitFor("（我）")
    }

    @Test
    fun playsOnTheRadarClaimsPreyAndEndsWithARanking() {
        // Added only if missing, so a second run in the same process doesn't add the room twice.
        if (FakeDataSource.rooms.none { it.id == "g1" }) {
            // Positional arguments: at most 4 members and a maximum distance of 60, in the order
            // Mappers uses.
            FakeDataSource.addRoom(GameRoom("g1", "雷达测试场", "", 4, 60, StartMode.FULL, ownerId = "u1"))
        }
        enterRoom("g1")
        button("开始游戏").performClick()
        waitFor("游戏进行中")
        waitFor("我的得分：0")
        compose.waitUntil(10_000) { store.preyPoints.value.isNotEmpty() }
        val prey = store.preyPoints.value.first()
        // Flipped on each poll, so fixes alternate about 0.56 m north and south of the prey
        // (0.000005° × 111,195 m).
        var jitter = 0.000005
        // The way to that prey may pass others in reach, and each of them counts as well.
        var score = 0
        compose.waitUntil(30_000) {
            jitter = -jitter
            host.fix(prey.lat + jitter, prey.lon)
            Thread.sleep(600)
            score = store.scores.value.firstOrNull()?.points ?: 0
            // The wait ends only once a positive score is in the store and the UI shows that same
            // number.
            score > 0 && compose.onAllNodes(hasText("我的得分：$score")).fetchSemanticsNodes().isNotEmpty()
        }
        button("结束游戏").performClick()
        waitFor("游戏结束：房主结束了游戏")
        val final = store.gameOver.value!!.ranking.first().points
        // The check allows for points won after the loop.
        assertTrue(final >= score)
        compose.onNodeWithText("1. 猎狐队长 $final 分").assertExists()
        // The session, still running, moves to another room, which shows none of the old game.
        launch("foxhunting://room/r2")
        waitFor("房间码 r2")
        compose.waitUntil(10_000) { store.room.value?.id == "r2" }
        assertTrue(compose.onAllNodes(hasText("游戏结束", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun showsLocationStatusWithTheGrantOrSettingsButton() {
        enterRoom("r1", grant = false)
        button("去授权").performClick()
        assertTrue(shadowOf(app).nextStartedActivity.action!!.contains("REQUEST_PERMISSIONS"))
        host.grantLocation()
        button("← 返回").performClick()
        button("离开").performClick()
        waitFor("你好")
        launch("foxhunting://room/r1")
        host.fix(39.9043, 116.4075)
        waitFor("定位：已定位 · 卫星（星座未知）")
        waitFor("去开启")
        // Drains the recorded started activities, so the next read sees only the intent from this
        // click.
        while (shadowOf(app).nextStartedActivity != null) Unit
        button("去开启").performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun watchesAsASpectator() {
        enterRoom("r1")
        // Relies on the spectator switch being the only toggleable node on screen.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(15_000) {
            host.pump()
            // Polls the service store, not the UI, until the own member is flagged as a spectator.
            host.service(RoomSessionService::class.java)?.store?.members?.value?.any { it.id == "self" && it.isSpectator } == true
        }
        compose.onNodeWithText("（我）").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun radarPinsFarBlipsToItsRim() {
        launch()
        // A blip 5 km to the east on a 100 m scale, far outside the radius.
        val far = RadarBlip("f", "", 5_000.0, 90.0, Color.Red)
        var bitmap: Bitmap? = null
        scenario!!.onActivity { it.setContent { RadarCanvas(listOf(far), "我", 100f) } }
        compose.waitForIdle()
        scenario!!.onActivity {
            val view = it.findViewById<android.view.View>(android.R.id.content)!!
            // Under native graphics mode, drawing the content view into this bitmap yields real
            // pixels.
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { b -> view.draw(Canvas(b)) }
        }
        val width = bitmap!!.width
        // A width of 400 px at density 1 gives a radius of 400/2 − 28 = 172 px, so the pixel read
        // is at (372, 200).
        val radius = width / 2f - 28 * app.resources.displayMetrics.density
        // The row read is width/2, so the test takes the radar centre to lie at half the width in
        // both directions.
        assertEquals(Color.Red.toArgb(), bitmap!!.getPixel((width / 2f + radius).toInt(), width / 2))
    }
}
