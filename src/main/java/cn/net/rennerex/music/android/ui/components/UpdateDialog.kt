/*
 * Shows a new-version dialog whose body and buttons follow three pieces of local state: download
 * progress, whether a download is running, and the last error message. Tapping update or retry
 * resets that state and hands updateInfo to UpdateManager.startDownload. A broadcast receiver
 * registered for the dialog's lifetime is given the same state holders, so progress, completion
 * and failure reported by broadcast can surface in the UI. While forceUpdate is set or a download
 * runs, every way to close the dialog is removed: back, outside taps and the dismiss buttons.
 */
package cn.net.rennerex.music.android.ui.components

import android.content.IntentFilter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import cn.net.rennerex.music.android.data.preferences.SettingsManager
import cn.net.rennerex.music.android.data.update.UpdateManager
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary

/**
 * APP更新对话框
 * 显示新版本信息；下载安装包并显示进度，失败可重试；下载完成后调起安装并调用 onDownload
 */
@Composable
fun UpdateDialog(
    updateInfo: UpdateManager.UpdateInfo,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
    onIgnore: () -> Unit
) {
    val context = LocalContext.current
    // Holds a percentage from 0 to 100 that the progress bar reads as a fraction. remember keeps
    // all three values across recompositions, but they start over if the dialog leaves
    // composition.
    val downloadProgress = remember { mutableIntStateOf(0) }
    val isDownloading = remember { mutableStateOf(false) }
    val downloadError = remember { mutableStateOf<String?>(null) }

    // 接收下载进度、完成、失败的广播
    DisposableEffect(Unit) {
        // The receiver is given the three state holders and onDownload, which is how broadcasts
        // reach the dialog's UI and the caller's callback.
        val receiver = UpdateDownloadReceiver(context, onDownload, downloadProgress, isDownloading, downloadError)
        val filter = IntentFilter().apply {
            addAction(UpdateManager.ACTION_DOWNLOAD_PROGRESS)
            addAction(UpdateManager.ACTION_DOWNLOAD_COMPLETE)
            addAction(UpdateManager.ACTION_DOWNLOAD_FAILED)
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. ContextCompat applies
        // the flag consistently across API levels.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // The last expression is the result DisposableEffect runs when the dialog leaves
        // composition. It is built from the same context and receiver registered above. Keyed on
        // Unit, registration happens once per dialog instance, not on every recomposition.
        DownloadReceiverDisposable(context, receiver)
    }

    // The same lambda serves the first attempt and retry. It clears the error and zeroes progress
    // before setting isDownloading, so a retry starts at 0% with no stale message.
    val startDownload = {
        downloadError.value = null
        downloadProgress.intValue = 0
        isDownloading.value = true
        UpdateManager.startDownload(context, updateInfo)
    }

    // Back presses are ignored while forceUpdate is set or a download is running.
    // dismissOnClickOutside is false, so outside taps never reach this handler.
    AlertDialog(
        onDismissRequest = { if (!updateInfo.forceUpdate && !isDownloading.value) onDismiss() },
        properties = DialogProperties(dismissOnClickOutside = false),
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("发现新版本 ${updateInfo.versionName}")
                // The badge appears only for a forced update, drawn on a rounded, translucent
                // tinted background next to the version name.
                if (updateInfo.forceUpdate) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFFFF5722).copy(alpha = 0.12f))
                    ) { forceUpdateBadge() }
                }
            }
        },
        text = {
            Column {
                // fileSize is treated as bytes and shown in MB with one decimal, for example
                // 15728640 / 1024 / 1024 = 15.0. A size of 0 or below hides the line entirely.
                if (updateInfo.fileSize > 0) {
                    Text("安装包大小：${"%.1f".format(updateInfo.fileSize / 1024.0 / 1024.0)} MB", color = textSecondary, fontSize = 13.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                }
                // The log is capped at 240dp and scrolls inside that box, so a long changelog
                // cannot push the buttons out of the dialog.
                Text(
                    updateInfo.updateLog,
                    fontSize = 14.sp,
                    modifier = Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())
                )
                if (isDownloading.value) {
                    Spacer(modifier = Modifier.height(16.dp))
                    // The integer percent is divided by 100f, so 45 draws the bar 0.45 full. The
                    // text below shows the same integer.
                    LinearProgressIndicator(
                        progress = { downloadProgress.intValue / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = primary
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text("正在下载 ${downloadProgress.intValue}%", color = textSecondary, fontSize = 13.sp)
                }
                // The error text stays visible until startDownload clears it. It can show while no
                // download runs, which is the retry state.
                downloadError.value?.let {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(it, color = Color(0xFFE53935), fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            when {
                // Branch order matters here. A running download hides the confirm button even if
                // an old error is still set, then an error shows retry, and otherwise the plain
                // update button shows.
                isDownloading.value -> {}
                downloadError.value != null -> Button(
                    onClick = startDownload,
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                    content = retryButtonContent
                )
                else -> Button(
                    onClick = startDownload,
                    colors = ButtonDefaults.buttonColors(containerColor = primary)
                ) { Text("立即更新") }
            }
        },
        dismissButton = {
            if (!updateInfo.forceUpdate && !isDownloading.value) {
                // Hidden under the same forceUpdate and downloading conditions that block
                // onDismissRequest, so a forced or running update offers no way out.
                Row {
                    // The versionCode is stored in settings before onIgnore runs, so the caller
                    // sees the ignore already persisted.
                    TextButton(onClick = {
                        SettingsManager.setIgnoredVersion(updateInfo.versionCode)
                        onIgnore()
                    }) { Text("忽略此版本") }
                    // Only the label changes after a failed download. The action is still plain
                    // onDismiss.
                    TextButton(
                        onClick = onDismiss,
                        content = if (downloadError.value != null) dismissAfterErrorText else dismissText
                    )
                }
            }
        }
    )
}
