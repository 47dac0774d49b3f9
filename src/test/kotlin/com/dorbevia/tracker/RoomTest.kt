/*
 * Drives the room screen end to end through the AppHarness helpers. Each test grants location,
 * logs in by phone number, opens a room from the list, and feeds a first fix so the self row
 * appears. The tests then cover the waiting view and host controls, start failures, kick and
 * blacklist, leaving, and the RoomSessionService store's smoothing and reconnection. The tall
 * h1600dp qualifier gives the whole screen room.
 */
package com.dorbevia.tracker

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorbevia.tracker.data.FakeDataSource
import com.dorbevia.tracker.session.ConnectionState
import com.dorbevia.tracker.session.RoomSessionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.math.abs

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1600dp")
class RoomTest : AppHarness() {
    /**
     * Location is granted before launch, and the first fix is sent only after the room opens. The
     * wait ends when the row marked （我） shows.
     */
    private fun enterRoom(phone: String, room: String) {
        host.grantLocation()
        launch()
        login(phone, "123456")
        waitFor(room)
        compose.onNodeWithText(room).performClick()
        host.fix(39.9042, 116.4074)
        waitFor("（我）")
    }

    /**
     * Finds the clickable node that is a sibling of the nickname text and whose vertical centre
     * lies within 5 px of it, that is, the button on the same row. It then clicks that node by its
     * semantics id.
     */
    private fun kickButtonOf(nickname: String) {
        val y = compose.onNodeWithText(nickname).fetchSemanticsNode().boundsInRoot.center.y
        val id = compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(nickname))).fetchSemanticsNodes()
            .first { abs(it.boundsInRoot.center.y - y) < 5f }.id
        compose.onNode(SemanticsMatcher("kick $nickname") { it.id == id }).performClick()
    }

    /**
     * Fails with a null-pointer error if the service is not running.
     */
    private val service get() = host.service(RoomSessionService::class.java)!!

    @Test
    fun entersARoomAndFollowsTheServer() {
        enterRoom("13800138000", "猎狐 1 号战场")
        waitFor("玩家列表（在线 7 / 共 7）")
        compose.onNodeWithText("等待游戏开始").assertExists()
        compose.onNodeWithText("开始条件").assertExists()
        compose.onNodeWithText("剩余时间").assertExists()
        compose.onNodeWithText("猎狐队长").assertExists()
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel("room_session"))
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun hostStartsTheGame() {
        enterRoom("13800138000", "猎狐 1 号战场")
        button("开始游戏").performClick()
        waitFor("游戏进行中")
    }

    @Test
    fun aFailedStartShowsInTheSnackbar() {
        enterRoom("13800138000", "猎狐 1 号战场")
        // With the server stopped, the start click fails, the connection error shows, and the
        // waiting label stays.
        server.stop()
        button("开始游戏").performClick()
        waitFor("Failed to connect")
        compose.onNodeWithText("等待游戏开始").assertExists()
    }

    @Test
    fun hostKicksBlacklistsAndRemovesFromTheBlacklist() {
        enterRoom("13800138000", "猎狐 1 号战场")
        waitFor("烈焰")
        kickButtonOf("烈焰")
        waitFor("确定把「烈焰」踢出本房间吗？")
        button("踢出").performClick()
        waitGone("烈焰")
        kickButtonOf("白虎")
        button("踢出并拉黑").performClick()
        waitFor("黑名单（1）")
        assertTrue(FakeDataSource.isBlacklisted("白虎"))
        host.fix(39.9043, 116.4075)
        button("黑名单（1）").performClick()
        compose.onNode(hasContentDescription("移除")).performClick()
        waitFor("暂无被拉黑的玩家")
        assertTrue(FakeDataSource.blacklist.isEmpty())
    }

    @Test
    fun playerSeesNoHostControls() {
        enterRoom("13600136000", "猎狐 1 号战场")
        assertTrue(compose.onAllNodesWithText("开始游戏").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("黑名单", substring = true).fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("烈焰"))).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun leavingAfterConfirmStopsTheSession() {
        enterRoom("13800138000", "猎狐 1 号战场")
        button("← 返回").performClick()
        waitFor("确定要离开本房间吗？")
        button("离开").performClick()
        waitFor("你好")
        host.pump()
        // After leaving and pumping the host, no service is left running.
        assertTrue(host.runningServices.isEmpty())
    }

    @Test
    fun serviceSmoothsReportsAfterMovingAndReconnects() {
        enterRoom("13800138000", "猎狐 1 号战场")
        val store = service.store
        // A move of 0.0008° north. The first smoothed self location moves a quarter of that step:
        // 39.9042 + 0.0002 = 39.9044. The reported self member then lands on 39.9044.
        host.fix(39.9050, 116.4074)
        compose.waitUntil(10_000) { store.selfLocation.value?.latitude != 39.9042 }
        assertEquals(39.9042 + 0.0008 * 0.25, store.selfLocation.value!!.latitude, 1e-9)
        compose.waitUntil(10_000) { store.members.value.any { it.id == "self" && abs(it.latitude - 39.9044) < 1e-7 } }
        // A move of 0.00001°, about 1 m, is still not reported 1.5 s later, so the member stays at
        // 39.9044.
        host.fix(39.90441, 116.4074)
        Thread.sleep(1_500)
        assertEquals(39.9044, store.members.value.single { it.id == "self" }.latitude, 1e-7)

        // After the connections drop, a new fix has the store go through RECONNECTING and back to
        // CONNECTED.
        server.dropConnections()
        host.fix(39.9060, 116.4074)
        compose.waitUntil(5_000) { store.connectionState.value == ConnectionState.RECONNECTING }
        compose.waitUntil(10_000) { store.connectionState.value == ConnectionState.CONNECTED }
    }
}
