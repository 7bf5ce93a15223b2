/*
 * Collects username, optional nickname, password and confirmation, and checks them locally when
 * the button is pressed. If the checks pass, a coroutine calls the register API. On success the
 * returned data goes to onAccountSignedIn and then onRegisterSuccess runs, both on the main
 * dispatcher; on failure the message is shown under the fields. isLoading disables the button and
 * swaps its label for a spinner while the request runs. Editing the username or either password
 * field clears the error.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cn.net.rennerex.music.android.data.api.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 注册页面
 * 用户名、昵称（可选）、密码，注册成功即登录并返回来源页面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(
    onBack: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onRegisterSuccess: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // The field values use remember, not rememberSaveable, so they survive recomposition but not
    // recreation of the activity.
    var username by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // When null, no error text is drawn. It is set either by validation in onClick or by a failed
    // request.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("注册") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("创建账号", style = MaterialTheme.typography.headlineSmall)
            // Editing the username clears any shown error; editing the nickname does not.
            OutlinedTextField(
                value = username, onValueChange = { username = it; errorMessage = null },
                label = { Text("用户名") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = nickname, onValueChange = { nickname = it },
                label = { Text("昵称（可选）") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it; errorMessage = null },
                label = { Text("密码") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = confirmPassword, onValueChange = { confirmPassword = it; errorMessage = null },
                label = { Text("确认密码") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
            )
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    errorMessage = when {
                        // The username is rejected when blank, so "   " counts as empty, but the
                        // password is only checked with isEmpty. Both fields empty produces this
                        // message, not the mismatch one.
                        username.isBlank() || password.isEmpty() -> "请输入用户名和密码"
                        // Reached only when both fields are filled. For example, "abc" against
                        // "abd" gives the mismatch text and returns before any request is made.
                        password != confirmPassword -> "两次输入的密码不一致"
                        else -> null
                    }
                    if (errorMessage != null) return@Button
                    isLoading = true
                    scope.launch {
                        // The username is trimmed and the nickname is trimmed, with a blank
                        // nickname becoming null. The password is sent exactly as typed.
                        ApiService.register(username.trim(), password, nickname.trim().ifEmpty { null })
                            .onSuccess { data ->
                                // 导航须在主线程进行
                                withContext(Dispatchers.Main) {
                                    // The account data is handed over before onRegisterSuccess
                                    // runs, so the sign-in step comes before the navigation.
                                    onAccountSignedIn(data)
                                    onRegisterSuccess()
                                }
                            }
                            .onFailure { errorMessage = it.message ?: "注册失败" }
                        // Runs after either branch and re-enables the button.
                        isLoading = false
                    }
                },
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth().height(48.dp)
            ) {
                // The spinner replaces the label while loading; the button is also disabled
                // through enabled = !isLoading.
                if (isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text("注册")
            }
            // Lets a user who already has an account switch to login without submitting the form.
            TextButton(onClick = onNavigateToLogin, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("已有账号？去登录")
            }
        }
    }
}
