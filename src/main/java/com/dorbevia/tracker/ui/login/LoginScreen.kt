/*
 * Draws one form that switches between login and registration on the view model's isRegisterMode.
 * Every field, error and loading flag is read from the view model, and each edit and tap is sent
 * back to it, so the screen holds no state of its own. Registration mode adds confirm-password and
 * nickname fields. The success callback is stored on the view model, not called here.
 */
package com.dorbevia.tracker.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(viewModel: LoginViewModel, onLoginSuccess: () -> Unit) {
    // Reassigned on every recomposition, so the view model always holds the latest lambda passed
    // in.
    viewModel.onLoginSuccess = onLoginSuccess
    val register = viewModel.isRegisterMode
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        // The title uses the same word as the submit button, and the test helpers tell the two
        // apart by the click action.
        Text(if (register) "注册" else "登录", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = viewModel.phone, onValueChange = viewModel::onPhoneChange,
            label = { Text("手机号") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        // PasswordVisualTransformation only masks what is shown; the view model still receives the
        // plain text.
        OutlinedTextField(
            value = viewModel.password, onValueChange = viewModel::onPasswordChange,
            label = { Text("密码") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
        )
        if (register) {
            OutlinedTextField(
                value = viewModel.confirmPassword, onValueChange = viewModel::onConfirmPasswordChange,
                label = { Text("确认密码") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
            )
            OutlinedTextField(
                value = viewModel.nickname, onValueChange = viewModel::onNicknameChange,
                label = { Text("昵称（可选）") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
        }
        viewModel.errorText?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // While a request runs, the spinner takes the button's place, so no second submit can
        // start.
        if (viewModel.isLoading) {
            CircularProgressIndicator()
        } else {
            Button(
                onClick = { if (register) viewModel.register() else viewModel.login() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (register) "注册" else "登录") }
        }
        // Flipping the mode changes the title and button text and shows or hides the two
        // registration fields.
        TextButton(onClick = viewModel::toggleMode) {
            Text(if (register) "已有账号？去登录" else "没有账号？去注册")
        }
    }
}
