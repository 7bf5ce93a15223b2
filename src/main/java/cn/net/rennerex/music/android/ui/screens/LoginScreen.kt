/*
 * Handles sign-in with a username and password. LoginScreen holds the two fields, a loading flag
 * and an error text in remembered state. It validates locally, then calls ApiService.login in a
 * coroutine from the composition's scope. On success, onAccountSignedIn stores the session through
 * SessionManager and connects NotificationWebSocketClient, after which onLoginSuccess lets the
 * caller navigate. On failure, the message is shown under the fields, and editing either field
 * clears it.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import cn.net.rennerex.music.android.data.model.LoginData
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.data.remote.NotificationWebSocketClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 登录成功后的共同处理：保存会话并连接通知服务 */
internal fun onAccountSignedIn(data: LoginData) {
    // Saving runs before connect, so anything connect reads from SessionManager already holds the
    // new login.
    SessionManager.saveLogin(data.token, data.refreshToken, data.user)
    // 登录后连接WebSocket通知服务（启动时未登录则未连接）
    NotificationWebSocketClient.connect()
}

/**
 * 登录页面
 * 用户名 + 密码登录，成功后返回来源页面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    onBack: () -> Unit,
    onNavigateToRegister: () -> Unit,
    onLoginSuccess: () -> Unit
) {
    // This scope is cancelled when LoginScreen leaves composition, which also cancels a login
    // request still in flight.
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // While true, isLoading disables the button and swaps its label for a spinner, which blocks a
    // second submit during a request.
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("登录") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("欢迎回来", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = username, onValueChange = { username = it; errorMessage = null },
                label = { Text("用户名") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it; errorMessage = null },
                label = { Text("密码") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
            )
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    if (username.isBlank() || password.isEmpty()) {
                        errorMessage = "请输入用户名和密码"
                        return@Button
                    }
                    isLoading = true
                    scope.launch {
                        // Only the username is trimmed, so " user1 " is sent as "user1", while the
                        // password goes exactly as typed.
                        ApiService.login(username.trim(), password)
                            .onSuccess { data ->
                                // 导航须在主线程进行
                                withContext(Dispatchers.Main) {
                                    onAccountSignedIn(data)
                                    onLoginSuccess()
                                }
                            }
                            .onFailure { errorMessage = it.message ?: "登录失败" }
                        // Reached after both branches and re-enables the button. On success it
                        // runs after onLoginSuccess has already been called.
                        isLoading = false
                    }
                },
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth().height(48.dp)
            ) {
                if (isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text("登录")
            }
            // Registration is reached only through this callback, and nothing typed on this screen
            // is passed along to it.
            TextButton(onClick = onNavigateToRegister, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("还没有账号？去注册")
            }
        }
    }
}
