/*
 * Shows the signed-in account's username, nickname and rennerexNumber from
 * SessionManager.currentUser, and offers a sign-out button. The screen keeps two remembered flags:
 * one for whether the confirm dialog is open and one for whether sign-out is running. It hands
 * both flags to the shared LogoutConfirmDialog together with onLoggedOut. The button only opens
 * the dialog; sign-out itself starts from the dialog's confirm action, and the button's text and
 * enabled state follow the running flag.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textPrimary
import cn.net.rennerex.music.android.ui.theme.textSecondary

/**
 * 安全中心页面
 * 显示当前登录的账号，可退出登录
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SecurityCenterScreen(onBack: () -> Unit, onLoggedOut: () -> Unit) {
    // Collected as state, so the screen recomposes whenever the session's user changes, including
    // turning null after sign-out.
    val currentUser by SessionManager.currentUser.collectAsState()
    // These two holders are the same objects the button and LogoutConfirmDialog read and write, so
    // they must be created here and passed down rather than re-created inside the dialog.
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val isLoggingOut = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("安全中心") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Copied into a local val because a delegated property cannot be smart-cast; the null
            // check below then makes user non-null for the rows.
            val user = currentUser
            if (user == null) {
                Text("未登录", color = textSecondary, modifier = Modifier.padding(16.dp))
                // Leaves the Column lambda early, so a signed-out screen shows only the
                // placeholder and no rows or button.
                return@Column
            }
            AccountRow("账号", user.username)
            AccountRow("昵称", user.nickname)
            AccountRow("云能号", user.rennerexNumber)
            // Opens the confirm dialog only; it stays disabled while isLoggingOut is true so a
            // second sign-out cannot be requested mid-run.
            Button(
                onClick = { setShowLogoutConfirm(showLogoutConfirm, true) },
                enabled = !isLoggingOut.value,
                colors = ButtonDefaults.buttonColors(containerColor = primary),
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            ) {
                Text(if (isLoggingOut.value) "正在退出…" else "退出登录")
            }
        }
    }

    // Placed after the Scaffold so the dialog overlays the whole screen; it renders nothing until
    // showLogoutConfirm is true.
    LogoutConfirmDialog(onLoggedOut, showLogoutConfirm, isLoggingOut)
}

@Composable
private fun AccountRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = textPrimary, fontSize = 16.sp)
        // An empty value shows "未设置" instead of a blank right-hand column.
        Text(value.ifEmpty { "未设置" }, color = textSecondary, fontSize = 16.sp)
    }
    // The divider is indented 16dp to line up with the label text rather than the screen edge.
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp)
}
