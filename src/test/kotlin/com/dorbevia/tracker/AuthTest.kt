/*
 * Drives login, registration, validation messages and deep links through the real screens against
 * the test server. Each test checks the text shown and, in some cases, what SessionManager stored.
 */
package com.dorbevia.tracker

import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorbevia.tracker.data.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthTest : AppHarness() {
    @Test
    fun logsInKeepsSessionAcrossRestartAndLogsOut() {
        launch()
        login("13800138000", "123456")
        waitFor("你好，猎狐队长（超级管理员）")
        // The second launch opens straight on the greeting, which shows the session survived the
        // restart.
        launch()
        waitFor("你好，猎狐队长（超级管理员）")
        button("退出").performClick()
        waitFor("手机号")
        // A new SessionManager reads the same preferences file, so this checks what logout left
        // behind.
        assertFalse(SessionManager(app).isLoggedIn())
    }

    @Test
    fun loginChecksShowTheirMessages() {
        launch()
        // A ten-digit number, one digit short, trips the length check.
        login("1380013800", "123456")
        waitFor("请输入 11 位手机号")
        replace("手机号", "13800138000")
        // A password of a single space still counts as none.
        replace("密码", " ")
        button("登录").performClick()
        waitFor("请输入密码")
        replace("密码", "000000")
        button("登录").performClick()
        waitFor("账号或密码错误")
    }

    @Test
    fun registersAndLandsOnRoomListUnderNickname() {
        launch()
        waitFor("手机号")
        button("没有账号？去注册").performClick()
        type("手机号", "13500135000")
        type("密码", "abcdef")
        type("确认密码", "abcdef")
        type("昵称（可选）", "新猎手")
        button("注册").performClick()
        waitFor("你好，新猎手（玩家）")
        assertEquals("新猎手", SessionManager(app).getNickname())
    }

    @Test
    fun registerChecksShowTheirMessages() {
        launch()
        waitFor("手机号")
        button("没有账号？去注册").performClick()
        type("手机号", "13800138000")
        type("密码", "abcde")
        type("确认密码", "abcde")
        button("注册").performClick()
        waitFor("密码至少 6 位")
        replace("密码", "abcdef")
        button("注册").performClick()
        // The confirm field still holds five characters, so the mismatch check fails next.
        waitFor("两次输入的密码不一致")
        replace("确认密码", "abcdef")
        button("注册").performClick()
        // The phone belongs to the account the other tests log into, so the server refuses the
        // registration.
        waitFor("注册失败（手机号可能已注册）")
    }

    @Test
    fun deepLinkOpensRoomWhenLoggedIn() {
        launch()
        login("13800138000", "123456")
        waitFor("你好")
        launch("foxhunting://room/r2")
        waitFor("房间码 r2")
    }

    @Test
    fun deepLinkOpensRoomAfterLoginWhenLoggedOut() {
        // While logged out, the room id waits in the nav host until the login succeeds.
        launch("foxhunting://room/r2")
        login("13800138000", "123456")
        waitFor("房间码 r2")
    }
}
