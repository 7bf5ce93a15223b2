/*
 * Checks the server for a newer app build, downloads its APK on a background scope and hands the
 * file to the system installer. checkForUpdate compares the server's versionCode with the
 * installed one. startDownload then writes update_<versionCode>.apk into getUpdateDir and reports
 * progress, completion or failure as broadcasts limited to this package. installApk opens that
 * file through the FileProvider, and cleanupOldUpdates empties the same directory.
 */
package cn.net.rennerex.music.android.data.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.ApiResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * APP更新管理器
 * 检查新版本、下载安装包（以广播报告进度）并调起安装
 */
object UpdateManager {
    private const val TAG = "UpdateManager"

    const val ACTION_DOWNLOAD_PROGRESS = "cn.net.rennerex.music.android.ACTION_DOWNLOAD_PROGRESS"
    const val ACTION_DOWNLOAD_COMPLETE = "cn.net.rennerex.music.android.ACTION_DOWNLOAD_COMPLETE"
    const val ACTION_DOWNLOAD_FAILED = "cn.net.rennerex.music.android.ACTION_DOWNLOAD_FAILED"

    /**
     * SupervisorJob keeps one failed download or cleanup from cancelling the scope, so later
     * launches still run; nothing here cancels the scope, so it outlives any Activity.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 服务端返回的新版本信息 */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String = "",
        val updateLog: String = "",
        val forceUpdate: Boolean = false,
        val fileSize: Long = 0
    )

    /** 服务端没有比当前更新的版本 */
    class NoUpdateException : Exception("已是最新版本")

    /** 已安装的版本号 */
    fun currentVersionCode(context: Context): Int {
        // The PackageInfoFlags overload exists from TIRAMISU on; older versions use the int-flags
        // call.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        // longVersionCode is narrowed to Int to compare with the Int versionCode the server sends.
        return info.longVersionCode.toInt()
    }

    /**
     * 检查更新
     * 有更新的版本时成功返回其信息，否则以 [NoUpdateException] 失败
     */
    suspend fun checkForUpdate(context: Context): Result<UpdateInfo> = withContext(Dispatchers.IO) {
        runCatching {
            val current = currentVersionCode(context)
            // Sent without a token, with the installed versionCode in the query string.
            val (status, body) = ApiService.rawGet(
                "${ApiService.baseUrl}/api/app/version?platform=android&versionCode=$current", null
            )
            if (status != 200) throw Exception("服务器错误 ($status)")
            val type = object : TypeToken<ApiResponse<UpdateInfo?>>() {}.type
            val response: ApiResponse<UpdateInfo?> = Gson().fromJson(body, type)
            // An envelope error becomes a failure carrying the server message.
            if (response.code != 200) throw Exception(response.message)
            // A null data and a version not above the installed one both become NoUpdateException,
            // so callers can tell "nothing new" from a real error; e.g. installed 42 with server
            // 42 fails this way, server 43 succeeds.
            val info = response.data ?: throw NoUpdateException()
            if (info.versionCode <= current) throw NoUpdateException()
            info
        }
    }

    /** 安装包存放目录 */
    fun getUpdateDir(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "updates").apply { mkdirs() }

    /**
     * 清理旧的安装包
     * 启动时调用，此时的安装包都已用过或已失效
     */
    fun cleanupOldUpdates(context: Context) {
        scope.launch {
            // Every file in the directory is deleted; listFiles gives null when the directory
            // cannot be read, and then nothing happens.
            getUpdateDir(context).listFiles()?.forEach { it.delete() }
        }
    }

    /** 是否允许安装未知来源应用 */
    fun canInstallPackages(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** 调起系统安装界面 */
    fun installApk(context: Context, apk: File) {
        // The authority must match a provider declared as packageName + ".fileprovider";
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
        // application context.
        context.startActivity(intent)
    }

    /**
     * 下载安装包
     * 进度、完成、失败分别以三个广播发出（只发给本应用）
     */
    fun startDownload(context: Context, info: UpdateInfo) {
        // The download coroutine holds only the application context, so a finished Activity is not
        // kept alive.
        val appContext = context.applicationContext
        scope.launch {
            // The name carries the version code, so a repeated download of the same version
            // overwrites the earlier file.
            val apk = File(getUpdateDir(appContext), "update_${info.versionCode}.apk")
            try {
                // downloadUrl may be relative, so it is resolved against the server address first.
                val connection = URL(ApiService.getFullUrl(info.downloadUrl)).openConnection() as HttpURLConnection
                try {
                    if (connection.responseCode != 200) throw Exception("服务器错误 (${connection.responseCode})")
                    // Falls back to the size in UpdateInfo when the server sends no
                    // Content-Length; if both are 0, progress stays at 0 until completion.
                    val total = connection.contentLengthLong.takeIf { it > 0 } ?: info.fileSize
                    var done = 0L
                    var lastProgress = -1
                    connection.inputStream.use { input ->
                        apk.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                // Example: total 10,000,000 and done 2,560,000 gives 25;
                                // multiplying before dividing keeps the Long result from
                                // truncating to 0.
                                val progress = if (total > 0) (done * 100 / total).toInt() else 0
                                // A broadcast goes out only when the whole percentage changes, so
                                // there are at most about 101 progress intents rather than one per
                                // 64 KB chunk.
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    send(appContext, Intent(ACTION_DOWNLOAD_PROGRESS).putExtra("progress", progress))
                                }
                            }
                        }
                    }
                } finally {
                    // Disconnect runs even if the copy fails, before the failure broadcast.
                    connection.disconnect()
                }
                send(appContext, Intent(ACTION_DOWNLOAD_COMPLETE).putExtra("apk_path", apk.absolutePath))
            } catch (e: Exception) {
                Log.e(TAG, "下载更新失败", e)
                // A partial file is removed so it is never passed to the installer.
                apk.delete()
                send(appContext, Intent(ACTION_DOWNLOAD_FAILED).putExtra("error_message", "下载失败：${e.message}"))
            }
        }
    }

    private fun send(context: Context, intent: Intent) {
        // setPackage limits the broadcast to this app, so other apps do not receive it.
        context.sendBroadcast(intent.setPackage(context.packageName))
    }
}
