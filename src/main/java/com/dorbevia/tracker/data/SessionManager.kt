/*
 * Keeps the signed-in user's token, id, nickname and role in the private "session" preferences
 * file, so a new instance over the same context reads the same login. saveLogin never writes the
 * token, which the token setter stores on its own, and isLoggedIn needs both.
 */
package com.dorbevia.tracker.data

import android.content.Context
import com.dorbevia.tracker.model.Role
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The logged-in account and its token, kept in shared preferences so a restart stays logged in.
 */
@Singleton
class SessionManager @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * Assigning null removes the key, so the getter returns null again afterwards.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) { prefs.edit().putString(KEY_TOKEN, value).apply() }

    fun getUserId(): String = prefs.getString(KEY_USER_ID, "").orEmpty()
    fun getNickname(): String = prefs.getString(KEY_NICKNAME, "").orEmpty()
    /**
     * With no stored role this falls back to PLAYER, and a stored name that matches no Role
     * constant makes valueOf throw.
     */
    fun getRole(): Role = prefs.getString(KEY_ROLE, null)?.let { Role.valueOf(it) } ?: Role.PLAYER

    fun isLoggedIn(): Boolean = token != null && getUserId().isNotEmpty()

    fun saveLogin(userId: String, nickname: String, role: Role) {
        prefs.edit().putString(KEY_USER_ID, userId).putString(KEY_NICKNAME, nickname)
            .putString(KEY_ROLE, role.name).apply()
    }

    /**
     * Clears every key, token included; apply updates the in-memory copy at once, so isLoggedIn is
     * false straight away.
     */
    fun logout() { prefs.edit().clear().apply() }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "user_id"
        const val KEY_NICKNAME = "nickname"
        const val KEY_ROLE = "role"
    }
}
