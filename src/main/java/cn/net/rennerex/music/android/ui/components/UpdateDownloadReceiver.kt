/*
 * Turns UpdateManager download broadcasts into Compose state that the UI observes. Progress
 * broadcasts set the progress value. Completion installs the APK or opens the unknown-sources
 * settings. Failure records an error message.
 */
package cn.net.rennerex.music.android.ui.components

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.net.rennerex.music.android.data.update.UpdateManager
import java.io.File

/**
 * Download progress receiver
 */
internal class UpdateDownloadReceiver(
    private val context: Context,
    private val onDownloadComplete: () -> Unit,
    private val downloadProgress: MutableIntState,
    private val isDownloading: MutableState<Boolean>,
    private val downloadError: MutableState<String?>,
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        intent ?: return
        when (intent.action) {
            UpdateManager.ACTION_DOWNLOAD_PROGRESS -> {
                // A missing extra reads as 0, which resets the shown progress.
                downloadProgress.intValue = intent.getIntExtra("progress", 0)
            }
            UpdateManager.ACTION_DOWNLOAD_COMPLETE -> {
                val apkPath = intent.getStringExtra("apk_path")
                // A missing path or file skips installation, but the download flag is still
                // cleared and the callback still runs.
                if (apkPath != null) {
                    val apk = File(apkPath)
                    if (apk.exists()) {
                        // Install the APK
                        if (UpdateManager.canInstallPackages(context)) {
                            // Uses the constructor context, not ctx. Otherwise it opens this
                            // package's permission page; FLAG_ACTIVITY_NEW_TASK lets that start
                            // from a non-Activity Context.
                            UpdateManager.installApk(context, apk)
                        } else {
                            // 未允许安装未知来源应用：先打开系统的授权设置页
                            context.startActivity(
                                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }
                }
                isDownloading.value = false
                onDownloadComplete()
            }
            UpdateManager.ACTION_DOWNLOAD_FAILED -> {
                // A fixed default message is used when none is sent; progress is left unchanged.
                downloadError.value = intent.getStringExtra("error_message") ?: "下载失败"
                isDownloading.value = false
            }
        }
    }
}
