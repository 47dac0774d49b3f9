/*
 * Holds the login and registration form state as Compose-observable properties that only this
 * class can write. Every edit handler clears the current error. `login` and `register` check the
 * input locally first, then pass a repository call to `submit`. `submit` runs that call in
 * `viewModelScope`, and a non-null account is saved to the session before the success callback
 * runs.
 */
package com.dorbevia.tracker.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorbevia.tracker.data.SessionManager
import com.dorbevia.tracker.model.UserAccount
import com.dorbevia.tracker.repository.AppRepository
import javax.inject.Inject
import kotlinx.coroutines.launch

class LoginViewModel @Inject constructor(
    private val repository: AppRepository,
    private val sessionManager: SessionManager
) : ViewModel() {

    /**
     * The screen assigns this callback. It runs only after `saveLogin`, and if it is null a
     * success just clears the error.
     */
    var onLoginSuccess: (() -> Unit)? = null

    var phone by mutableStateOf("")
        private set
    var password by mutableStateOf("")
        private set
    var nickname by mutableStateOf("")
        private set
    var confirmPassword by mutableStateOf("")
        private set
    var errorText by mutableStateOf<String?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isRegisterMode by mutableStateOf(false)
        private set

    // 仅允许数字输入，最多 11 位
    fun onPhoneChange(v: String) {
        // For example, "138-0000 0000 12" keeps 13 digits and is cut to "13800000000".
        phone = v.filter { it.isDigit() }.take(11)
        errorText = null
    }

    fun onPasswordChange(v: String) { password = v; errorText = null }
    fun onNicknameChange(v: String) { nickname = v; errorText = null }
    fun onConfirmPasswordChange(v: String) { confirmPassword = v; errorText = null }

    fun toggleMode() {
        isRegisterMode = !isRegisterMode
        errorText = null
    }

    fun login() {
        if (phone.length != 11) { errorText = "请输入 11 位手机号"; return }
        if (password.isBlank()) { errorText = "请输入密码"; return }
        // Login only rejects a blank password. The six-character minimum applies to registration
        // alone.
        submit { repository.login(phone, password) }
    }

    fun register() {
        if (phone.length != 11) { errorText = "请输入 11 位手机号"; return }
        if (password.length < 6) { errorText = "密码至少 6 位"; return }
        if (password != confirmPassword) { errorText = "两次输入的密码不一致"; return }
        // A blank nickname is sent as null, not as an empty string.
        submit { repository.register(phone, password, nickname.ifBlank { null }) }
    }

    private fun submit(action: suspend () -> com.dorbevia.tracker.model.UserAccount?) {
        isLoading = true
        viewModelScope.launch {
            val account = action()
            isLoading = false
            if (account != null) {
                sessionManager.saveLogin(account.id, account.nickname, account.role)
                errorText = null
                onLoginSuccess?.invoke()
            } else {
                // The message is picked from `isRegisterMode` when the call finishes, so toggling
                // mode mid-request changes which text appears.
                errorText = if (isRegisterMode) "注册失败（手机号可能已注册）" else "账号或密码错误"
            }
        }
    }
}
