/*
 * Builds the settings list and holds the sign-out confirmation dialog that the security center
 * screen reuses. SettingsScreen hides the privacy and security entries and the sign-out button
 * unless SessionManager.isLoggedIn is true. It runs the update check in a coroutine that either
 * stores an UpdateInfo, which opens UpdateDialog, or posts a snackbar. Sign-out state lives in two
 * MutableState<Boolean> holders owned by the calling screen. The button sets the first through
 * setShowLogoutConfirm, and LogoutConfirmDialog sets the second before launching
 * logoutAndNavigate, so the same holders drive the button, the dialog and the running indicator.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.data.update.UpdateManager
import cn.net.rennerex.music.android.ui.components.UpdateDialog
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textPrimary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Writes through the caller's holder, so every composable reading that same holder recomposes,
 * whichever screen created it.
 */
internal fun setShowLogoutConfirm(showLogoutConfirm: MutableState<Boolean>, value: Boolean) {
    showLogoutConfirm.value = value
}

internal fun setIsLoggingOut(isLoggingOut: MutableState<Boolean>, value: Boolean) {
    isLoggingOut.value = value
}

/**
 * 设置页面
 * 各项设置入口、检查更新和退出登录
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onNavigateToPlayerSettings: () -> Unit,
    onNavigateToPrivacySettings: () -> Unit,
    onNavigateToSecurityCenter: () -> Unit,
    onNavigateToStorageManagement: () -> Unit,
    onNavigateToAbout: () -> Unit,
    onLoggedOut: () -> Unit
) {
    // The context is captured here because checkForUpdate needs it inside the coroutine, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val isLoggedIn by SessionManager.isLoggedIn.collectAsState()
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val isLoggingOut = remember { mutableStateOf(false) }
    val isCheckingUpdate = remember { mutableStateOf(false) }
    // A non-null value is what shows UpdateDialog; clearing it back to null closes the dialog.
    val updateInfo = remember { mutableStateOf<UpdateManager.UpdateInfo?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsSettingsScreen.backIcon)
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            item { SettingsEntry("播放设置", onClick = onNavigateToPlayerSettings) }
            // Both entries exist only while signed in; when isLoggedIn turns false they drop out
            // of the list on the next recomposition.
            if (isLoggedIn) {
                item { SettingsEntry("隐私设置", onClick = onNavigateToPrivacySettings) }
                item { SettingsEntry("安全中心", onClick = onNavigateToSecurityCenter) }
            }
            item { SettingsEntry("存储管理", onClick = onNavigateToStorageManagement) }
            // The title doubles as the progress indicator: it reads "正在检查更新…" while the check
            // runs.
            item {
                SettingsEntry(
                    title = if (isCheckingUpdate.value) "正在检查更新…" else "检查更新",
                    onClick = {
                        if (isCheckingUpdate.value) return@SettingsEntry
                        isCheckingUpdate.value = true
                        scope.launch {
                            // The Result is handled in two chained branches. On success the info
                            // is stored and the dialog opens. On failure the flag is cleared
                            // first, and then a message is chosen.
                            UpdateManager.checkForUpdate(context)
                                .onSuccess { updateInfo.value = it }
                                .onFailure { error ->
                                    isCheckingUpdate.value = false
                                    // NoUpdateException is treated as the normal "already latest"
                                    // outcome and gets its own snackbar instead of an error
                                    // message.
                                    if (error is UpdateManager.NoUpdateException) {
                                        showUpToDateMessage(snackbarHostState)
                                    } else {
                                        // A failure with a null message is reported with the fixed
                                        // text "未知错误".
                                        showUpdateCheckError(snackbarHostState, error.message ?: "未知错误")
                                    }
                                }
                            // Runs after either branch, so the entry's title and its tap guard are
                            // released even after a successful check.
                            isCheckingUpdate.value = false
                        }
                    }
                )
            }
            item { SettingsEntry("关于", onClick = onNavigateToAbout) }
            item(content = ComposableSingletonsSettingsScreen.zeroHeightSpacer)
            // The sign-out button appears only while signed in, matching the privacy and security
            // entries above.
            if (isLoggedIn) {
                item {
                    Button(
                        onClick = { setShowLogoutConfirm(showLogoutConfirm, true) },
                        enabled = !isLoggingOut.value,
                        colors = ButtonDefaults.buttonColors(containerColor = primary),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp)
                    ) {
                        // While sign-out runs, an 18dp spinner and an 8dp gap sit before the text
                        // inside the same button.
                        if (isLoggingOut.value) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                            Box(modifier = Modifier.width(8.dp))
                        }
                        Text(if (isLoggingOut.value) "正在退出…" else "退出登录")
                    }
                }
            }
        }
    }

    // Placed outside the Scaffold so it overlays the screen; it draws nothing until
    // showLogoutConfirm is true.
    LogoutConfirmDialog(onLoggedOut, showLogoutConfirm, isLoggingOut)

    // Each of UpdateDialog's three callbacks only sets updateInfo back to null, which removes the
    // dialog on the next recomposition.
    updateInfo.value?.let { info ->
        UpdateDialog(
            updateInfo = info,
            onDownload = { updateInfo.value = null },
            onDismiss = { updateInfo.value = null },
            onIgnore = { updateInfo.value = null }
        )
    }
}

/** 设置项：标题 + 右箭头，整行可点击 */
@Composable
internal fun SettingsEntry(title: String, subtitle: String? = null, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row, not just the text, is the touch
    // target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) lets the title take the remaining width, which pushes the optional subtitle
        // and the arrow to the end.
        Text(title, color = textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
        if (subtitle != null) {
            Text(subtitle, color = textSecondary, fontSize = 14.sp)
        }
        // The arrow has no content description, so screen readers announce only the title text.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = textSecondary)
    }
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp)
}

/** 退出登录确认对话框，确认后经 logoutAndNavigate 退出 */
@Composable
internal fun LogoutConfirmDialog(
    onLoggedOut: () -> Unit,
    showLogoutConfirm: MutableState<Boolean>,
    isLoggingOut: MutableState<Boolean>
) {
    // This scope belongs to the dialog's composition, and the logout coroutine is launched in it.
    val scope = rememberCoroutineScope()
    if (showLogoutConfirm.value) {
        // Dismissing by back press or an outside tap is ignored while isLoggingOut is true, so the
        // dialog cannot be closed mid-run.
        AlertDialog(
            onDismissRequest = { if (!isLoggingOut.value) setShowLogoutConfirm(showLogoutConfirm, false) },
            title = { Text("退出登录") },
            text = { Text("确定要退出当前账号吗？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        setIsLoggingOut(isLoggingOut, true)
                        scope.launch { logoutAndNavigate(onLoggedOut, showLogoutConfirm, isLoggingOut) }
                    },
                    enabled = !isLoggingOut.value
                ) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { setShowLogoutConfirm(showLogoutConfirm, false) }, enabled = !isLoggingOut.value) {
                    Text("取消")
                }
            }
        )
    }
}
