/*
 * Tests the room list, both through the UI after a phone login and through RoomListViewModel built
 * on a saved session. FakeDataSource serves as the server-side record for checks on created,
 * deleted and blacklisted data and on role changes. Covers listing fields, creating rooms through
 * the form and through CreateRoomSubmitAction, deleting with confirmation, sharing an invite, and
 * the role rules for create, delete and account management.
 */
package com.dorbevia.tracker

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorbevia.tracker.data.FakeDataSource
import com.dorbevia.tracker.data.SessionManager
import com.dorbevia.tracker.di.NetworkModule
import com.dorbevia.tracker.model.GameRoom
import com.dorbevia.tracker.model.Role
import com.dorbevia.tracker.model.StartMode
import com.dorbevia.tracker.repository.AppRepository
import com.dorbevia.tracker.ui.rooms.CreateRoomSubmitAction
import com.dorbevia.tracker.ui.rooms.RoomListViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
class RoomsTest : AppHarness() {
    private fun loginAs(phone: String) {
        launch()
        login(phone, "123456")
        waitFor("你好")
    }

    /** Waits for the list to hold the room, then scrolls to it. */
    private fun scrollTo(text: String) = compose.waitUntil(10_000) {
        // performScrollToNode throws until the list holds a matching node, so runCatching turns
        // each attempt into a boolean that waitUntil retries.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /**
     * The nickname is set to the user id. Each call builds its own client and repository.
     */
    private fun viewModelAs(userId: String, role: Role): RoomListViewModel {
        val session = SessionManager(app).apply { token = "t"; saveLogin(userId, userId, role) }
        val json = NetworkModule.provideJson()
        val client = NetworkModule.provideOkHttpClient()
        return RoomListViewModel(AppRepository(NetworkModule.provideApi(client, json), session, client, json), session)
    }

    @Test
    fun listsTheServersRoomsWithTheirFields() {
        loginAs("13800138000")
        waitFor("猎狐 1 号战场")
        // The subtitle joins capacity, radius and start mode.
        compose.onNodeWithText("上限 8 人 · 半径 1000m · 人满且时间到开始").assertExists()
        compose.onNodeWithText("房主：猎狐队长 · 开始：", substring = true).assertExists()
        scrollTo("新手训练场")
        compose.onNodeWithText("上限 3 人 · 半径 1000m · 人满且时间到开始").assertExists()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun superAdminCreatesARoomWithEveryField() {
        loginAs("13800138000")
        button("+").performClick()
        type("房间名称（必填）", "测试房间")
        replace("房间上限（人）", "6")
        // 500 m is picked as the radius and 200 m typed as the fence radius. The card below shows
        // 半径 500m and 围栏 200m.
        button("1公里").performClick()
        button("500米").performClick()
        type("圆形围栏半径（米）", "200")
        button("人满即开始").performClick()
        button("时间到开始").performClick()
        // Accepting the date and time pickers with their defaults sets a start time, so startTime
        // is non-null.
        button("未设置").performClick()
        compose.waitForIdle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.waitForIdle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Choosing 夜行者 as owner saves the room with ownerId u2.
        button("猎狐队长").performClick()
        button("夜行者").performClick()
        button("创建").performClick()
        scrollTo("测试房间")
        compose.onNode(
            hasText("测试房间") and hasText("上限 6 人 · 半径 500m · 时间到开始") and
                hasText("房主：夜行者 · 开始：", substring = true) and hasText("围栏 200m", substring = true)
        ).assertExists()
        val room = FakeDataSource.rooms.single { it.name == "测试房间" }
        assertEquals("u2", room.ownerId)
        assertNotNull(room.startTime)
    }

    @Test
    fun createSendsNoStartTimeInFullModeDefaultCapacityAndNoBlankPolygon() {
        val viewModel = viewModelAs("u1", Role.SUPER_ADMIN)
        // A start time of 123, an empty capacity text and a whitespace-only text are passed with
        // FULL mode. The saved room still has no start time, capacity 8, and no fence polygon or
        // radius.
        CreateRoomSubmitAction(
            false, viewModel, {}, mutableStateOf(""), mutableStateOf<Long?>(123L), mutableStateOf(""),
            mutableStateOf("  "), mutableStateOf("满员房"), mutableStateOf(""), mutableStateOf(1_000),
            mutableStateOf(StartMode.FULL), mutableStateOf("u1"), mutableStateOf("猎狐队长"),
        ).invoke()
        compose.waitUntil(10_000) { FakeDataSource.rooms.any { it.name == "满员房" } }
        val room = FakeDataSource.rooms.single { it.name == "满员房" }
        assertNull(room.startTime)
        assertEquals(8, room.maxMembers)
        assertNull(room.fencePolygon)
        assertNull(room.fenceRadius)
        // A create the server never gets shows as an error.
        server.stop()
        viewModel.createRoom("未创建", "", 8, 1_000, StartMode.FULL, null, "u1", "猎狐队长")
        // The looper is idled inside the wait so the view model's main-thread updates can set the
        // error.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            viewModel.errorMessage.value == "创建房间失败，请重试"
        }
    }

    @Test
    fun deletesAfterConfirmingAndShowsAFailure() {
        FakeDataSource.addRoom(GameRoom("d1", "待删房间", "", 4, startMode = StartMode.FULL, ownerId = "u1"))
        FakeDataSource.addRoom(GameRoom("d2", "已删房间", "", 4, startMode = StartMode.FULL, ownerId = "u1"))
        loginAs("13800138000")
        scrollTo("已删房间")
        // d2 is removed from the data source after it is shown, so its delete fails and shows HTTP
        // 404.
        FakeDataSource.removeRoom("d2")
        compose.onNode(hasText("删") and hasAnyAncestor(hasText("已删房间", substring = true))).performClick()
        button("确定").performClick()
        waitFor("HTTP 404")

        scrollTo("待删房间")
        compose.onNode(hasText("删") and hasAnyAncestor(hasText("待删房间", substring = true))).performClick()
        waitFor("确定要删除房间「待删房间」吗？此操作不可恢复。")
        button("确定").performClick()
        waitGone("待删房间")
        assertTrue(FakeDataSource.rooms.none { it.id == "d1" })
    }

    @Test
    fun sharesAnInviteThroughTheChooser() {
        loginAs("13800138000")
        waitFor("猎狐 1 号战场")
        compose.onNode(hasText("分") and hasAnyAncestor(hasText("猎狐 1 号战场", substring = true))).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text carries the room link for r1.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("foxhunting://room/r1"))
    }

    @Test
    fun rolesDecideWhoCreatesDeletesAndManagesUsers() {
        // Owned by u2. An admin may delete it, but not a copy owned by u1.
        val ownRoom = GameRoom("x", "x", "", 4, startMode = StartMode.FULL, ownerId = "u2")
        val player = viewModelAs("u4", Role.PLAYER)
        // A player can do none of the three. A game admin can create rooms and delete their own
        // room. A super admin can do everything.
        assertFalse(player.canCreateRoom || player.canManageUsers || player.canDeleteRoom(ownRoom))
        val admin = viewModelAs("u2", Role.GAME_ADMIN)
        assertTrue(admin.canCreateRoom && admin.canDeleteRoom(ownRoom))
        assertFalse(admin.canManageUsers || admin.canDeleteRoom(ownRoom.copy(ownerId = "u1")))
        val superAdmin = viewModelAs("u1", Role.SUPER_ADMIN)
        assertTrue(superAdmin.canCreateRoom && superAdmin.canManageUsers && superAdmin.canDeleteRoom(ownRoom))
    }

    @Test
    fun playerSeesNoCreateOrAccountsAction() {
        loginAs("13600136000")
        waitFor("猎狐 1 号战场")
        // The player sees no create, account or delete action.
        assertTrue(compose.onAllNodesWithText("+").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("账号").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("删").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun superAdminChangesARoleThatTakesEffectAtLogin() {
        loginAs("13800138000")
        button("账号").performClick()
        waitFor("13700137000")
        // The first clickable 玩家 opens a popup, and the role is picked from inside that popup. The
        // wait ends when two nodes read 游戏管理员, and u3 then holds GAME_ADMIN.
        compose.onAllNodes(hasText("玩家") and hasClickAction())[0].performClick()
        compose.onNode(hasText("游戏管理员") and hasAnyAncestor(isPopup())).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("游戏管理员").fetchSemanticsNodes().size == 2 }
        assertEquals(Role.GAME_ADMIN, FakeDataSource.accounts.single { it.id == "u3" }.role)
        button("← 返回").performClick()
        button("退出").performClick()
        // The new role only shows after logging in again: the greeting names it and the create
        // action appears.
        login("13700137000", "123456")
        waitFor("你好，小狐狸（游戏管理员）")
        compose.onNodeWithText("+").assertExists()
    }
}
