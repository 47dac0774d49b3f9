/*
 * Checks the first screen. With no saved session the app opens on login and asks for location
 * permission. With a saved super admin session it opens on the room list greeting.
 */
package com.dorbevia.tracker

import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorbevia.tracker.data.SessionManager
import com.dorbevia.tracker.model.Role
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartTest : AppHarness() {
    @Test
    fun startsOnLoginAndAsksForLocation() {
        launch()
        waitFor("手机号")
        compose.onNodeWithText("密码").assertExists()
        assertTrue(app is DorbeViaApplication)
        val asked = shadowOf(app).nextStartedActivity
        // The permission request shows up as a started activity whose action contains
        // REQUEST_PERMISSIONS.
        assertTrue(asked.action.orEmpty().contains("REQUEST_PERMISSIONS"))
    }

    @Test
    fun startsOnRoomListWithSavedSession() {
        SessionManager(app).apply { token = "t"; saveLogin("u1", "猎狐队长", Role.SUPER_ADMIN) }
        launch()
        waitFor("你好，猎狐队长（超级管理员）")
    }
}
