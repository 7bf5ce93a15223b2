/*
 * Shows download notifications for a service that callers drive only through intents sent by the
 * companion helpers. onStartCommand keeps a map of active downloads keyed by music id, rebuilds
 * one foreground progress notification from it, and posts separate completion or failure
 * notifications. The map is held in the companion object, so it outlives a single service instance
 * within the process. Progress intents add or replace entries. Completion, failure and
 * cancellation intents remove entries, and once the map is empty the service leaves the foreground
 * and stops itself.
 */
package cn.net.rennerex.music.android.data.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import cn.net.rennerex.music.android.MainActivity
import cn.net.rennerex.music.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * 音乐下载通知 Service
 * 支持多任务并发下载的进度通知
 */
class MusicDownloadNotificationService : Service() {

    companion object {
        const val CHANNEL_ID = "music_download_channel"
        /**
         * Each kind of notification uses one fixed id, so a later completion or failure
         * notification replaces the earlier one of that kind instead of stacking.
         */
        const val NOTIFICATION_ID_PROGRESS = 2001
        const val NOTIFICATION_ID_COMPLETE = 2002
        const val NOTIFICATION_ID_FAILED = 2003
        const val MAX_CONCURRENT_DOWNLOADS = 3

        // Action 常量
        const val ACTION_UPDATE_PROGRESS = "cn.net.rennerex.music.ACTION_UPDATE_PROGRESS"
        const val ACTION_DOWNLOAD_COMPLETE = "cn.net.rennerex.music.ACTION_DOWNLOAD_COMPLETE"
        const val ACTION_DOWNLOAD_FAILED = "cn.net.rennerex.music.ACTION_DOWNLOAD_FAILED"
        const val ACTION_CANCEL_ALL = "cn.net.rennerex.music.ACTION_CANCEL_ALL"
        const val ACTION_DOWNLOAD_CANCELLED = "cn.net.rennerex.music.ACTION_DOWNLOAD_CANCELLED"

        // Intent Extras
        const val EXTRA_MUSIC_ID = "music_id"
        const val EXTRA_MUSIC_TITLE = "music_title"
        const val EXTRA_PROGRESS = "progress"
        const val EXTRA_ERROR_MESSAGE = "error_message"

        // 下载任务状态
        const val STATE_DOWNLOADING = "downloading"
        const val STATE_COMPLETE = "complete"
        const val STATE_FAILED = "failed"

        // 存储正在下载的任务 (musicId -> DownloadInfo)
        private val activeDownloads = mutableMapOf<Int, DownloadInfo>()

        /**
         * 显示进度通知（从外部调用）
         */
        fun showProgressNotification(context: Context, musicId: Int, musicTitle: String, progress: Int) {
            // Each helper packs its values into an explicit intent for this service;
            // onStartCommand reads them back under the same extra keys.
            val intent = Intent(context, MusicDownloadNotificationService::class.java).apply {
                action = ACTION_UPDATE_PROGRESS
                putExtra(EXTRA_MUSIC_ID, musicId)
                putExtra(EXTRA_MUSIC_TITLE, musicTitle)
                putExtra(EXTRA_PROGRESS, progress)
            }
            // From Android O, a service started with startForegroundService must call
            // startForeground shortly afterwards, which the handling branches in onStartCommand
            // do.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * 显示完成通知（从外部调用）
         */
        fun showCompleteNotification(context: Context, musicId: Int, musicTitle: String) {
            val intent = Intent(context, MusicDownloadNotificationService::class.java).apply {
                action = ACTION_DOWNLOAD_COMPLETE
                putExtra(EXTRA_MUSIC_ID, musicId)
                putExtra(EXTRA_MUSIC_TITLE, musicTitle)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * 显示失败通知（从外部调用）
         */
        fun showFailedNotification(context: Context, musicId: Int, musicTitle: String, error: String) {
            val intent = Intent(context, MusicDownloadNotificationService::class.java).apply {
                action = ACTION_DOWNLOAD_FAILED
                putExtra(EXTRA_MUSIC_ID, musicId)
                putExtra(EXTRA_MUSIC_TITLE, musicTitle)
                putExtra(EXTRA_ERROR_MESSAGE, error)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * 下载被取消：只从进度里移除，不算失败（从外部调用）
         */
        fun removeCancelledDownload(context: Context, musicId: Int) {
            // Only the id is sent, so the shared failed branch falls back to default title and
            // message texts but skips the failure notification.
            val intent = Intent(context, MusicDownloadNotificationService::class.java).apply {
                action = ACTION_DOWNLOAD_CANCELLED
                putExtra(EXTRA_MUSIC_ID, musicId)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * 取消所有通知（从外部调用）
         */
        fun cancelAllNotifications(context: Context) {
            val intent = Intent(context, MusicDownloadNotificationService::class.java).apply {
                action = ACTION_CANCEL_ALL
            }
            // Uses plain startService on every version, so this start does not oblige the service
            // to call startForeground.
            context.startService(intent)
        }
    }

    /**
     * 下载信息数据类
     */
    data class DownloadInfo(
        val musicId: Int,
        val musicTitle: String,
        val progress: Int,
        val state: String
    )

    /**
     * Bound clients receive this binder, whose only method returns the service instance itself.
     */
    private val binder = DownloadBinder()
    /**
     * Stays null until onCreate; every use goes through ?., so a call made before onCreate posts
     * nothing.
     */
    private var notificationManager: NotificationManager? = null
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    inner class DownloadBinder : Binder() {
        fun getService(): MusicDownloadNotificationService = this@MusicDownloadNotificationService
    }

    override fun onCreate() {
        super.onCreate()
        // On Android O and later the channel has to exist before anything is posted on CHANNEL_ID,
        // so it is created here, before any command is handled.
        notificationManager = getSystemService(NotificationManager::class.java)
        createNotificationChannel()
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent carries no action, so nothing is updated.
        if (intent == null) return START_NOT_STICKY

        when (intent.action) {
            ACTION_UPDATE_PROGRESS -> {
                // -1 marks a missing id, and such intents are ignored. For example, progress 45
                // for id 7 replaces any earlier entry for id 7, and the notification is then
                // rebuilt.
                val musicId = intent.getIntExtra(EXTRA_MUSIC_ID, -1)
                val musicTitle = intent.getStringExtra(EXTRA_MUSIC_TITLE) ?: "未知歌曲"
                val progress = intent.getIntExtra(EXTRA_PROGRESS, 0)

                if (musicId != -1) {
                    // 更新下载信息
                    activeDownloads[musicId] = DownloadInfo(musicId, musicTitle, progress, STATE_DOWNLOADING)
                    updateProgressNotification()
                }
            }

            ACTION_DOWNLOAD_COMPLETE -> {
                // A missing id removes key -1, which the progress branch never inserts, so the map
                // is left unchanged; the completion notification is still posted.
                val musicTitle = intent.getStringExtra(EXTRA_MUSIC_TITLE) ?: "未知歌曲"
                // 移除完成的下载（按 ID，同名歌曲互不影响）
                activeDownloads.remove(intent.getIntExtra(EXTRA_MUSIC_ID, -1))
                showCompleteNotificationInternal(musicTitle)

                // 如果没有活动下载，停止服务
                if (activeDownloads.isEmpty()) {
                    // Started through startForegroundService, so the service enters the foreground
                    // once before stopping, even when no download was active.
                    startForeground(NOTIFICATION_ID_PROGRESS, createProgressNotification())
                    // STOP_FOREGROUND_REMOVE takes down only the progress notification (2001); the
                    // completion notification (2002) is posted separately and stays.
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    // The map is already empty here, so the next instance starts with no leftover
                    // entries.
                    stopSelf()
                } else {
                    updateProgressNotification()
                }
            }

            ACTION_DOWNLOAD_FAILED, ACTION_DOWNLOAD_CANCELLED -> {
                val musicTitle = intent.getStringExtra(EXTRA_MUSIC_TITLE) ?: "未知歌曲"
                // Cancellation intents carry no error message, so this default is built but shown
                // only for real failures.
                val errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE) ?: "下载失败"
                // 移除失败的下载（按 ID，同名歌曲互不影响）
                activeDownloads.remove(intent.getIntExtra(EXTRA_MUSIC_ID, -1))
                // 取消的下载不发失败通知
                if (intent.action == ACTION_DOWNLOAD_FAILED) showFailedNotificationInternal(musicTitle, errorMessage)

                // 如果没有活动下载，停止服务
                if (activeDownloads.isEmpty()) {
                    // Started through startForegroundService, so the service enters the foreground
                    // once before stopping, even when no download was active.
                    startForeground(NOTIFICATION_ID_PROGRESS, createProgressNotification())
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                } else {
                    updateProgressNotification()
                }
            }

            // Only the progress notification is cancelled, so completion and failure notifications
            // already shown stay visible.
            ACTION_CANCEL_ALL -> {
                activeDownloads.clear()
                notificationManager?.cancel(NOTIFICATION_ID_PROGRESS)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }

        return START_NOT_STICKY
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts without sound. Calling this again with the same id does not
            // reset settings the user has changed on the channel.
            val channel = NotificationChannel(
                CHANNEL_ID,
                "音乐下载",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "音乐下载进度"
                setShowBadge(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * 创建前台服务通知（显示进度）
     */
    private fun createProgressNotification(): Notification {
        // With an empty map, firstOrNull gives null, the title falls to "音乐下载", the text is empty
        // and the progress bar shows 0.
        val downloadCount = activeDownloads.size
        val firstDownload = activeDownloads.values.firstOrNull()

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // All three notification types use request code 0 with the same intent, so they share one
        // PendingIntent, and FLAG_UPDATE_CURRENT just refreshes it.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Example: two downloads at 40 and 75 give "正在下载 2 首歌曲"; the average 57.5 truncates to 57,
        // shown as "平均进度: 57%" and on the progress bar.
        val title = when {
            downloadCount == 1 -> "正在下载: ${firstDownload?.musicTitle ?: ""}"
            downloadCount > 1 -> "正在下载 $downloadCount 首歌曲"
            else -> "音乐下载"
        }
        val text = when {
            downloadCount == 1 -> "${firstDownload?.progress ?: 0}%"
            downloadCount > 1 -> {
                val avgProgress = activeDownloads.values.map { it.progress }.average()
                "平均进度: ${avgProgress.toInt()}%"
            }
            else -> ""
        }

        // Ongoing keeps the user from swiping the notification away, and setOnlyAlertOnce stops
        // repeated progress updates from alerting again. The bar has a maximum of 100 and progress
        // values are not clamped.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.logo)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            // 多个下载时进度条与文字一样显示平均进度
            .setProgress(100, if (downloadCount > 1) activeDownloads.values.map { it.progress }.average().toInt() else firstDownload?.progress ?: 0, false)
            .setSubText("云能音乐")
            .build()
    }

    /**
     * 创建下载完成通知
     */
    private fun createCompleteNotificationInternal(musicTitle: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Auto-cancel dismisses this notification when it is tapped, unlike the ongoing progress
        // notification.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("下载完成")
            .setContentText("\"$musicTitle\" 已保存到本地")
            .setSmallIcon(R.drawable.logo)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setOngoing(false)
            .build()
    }

    /**
     * 创建下载失败通知
     */
    private fun createFailedNotificationInternal(musicTitle: String, error: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("下载失败")
            .setContentText("\"$musicTitle\": $error")
            .setSmallIcon(R.drawable.logo)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setOngoing(false)
            .build()
    }

    /**
     * 更新进度通知
     */
    private fun updateProgressNotification() {
        // With an empty map nothing is posted, which keeps a blank progress notification from
        // appearing.
        if (activeDownloads.isNotEmpty()) {
            // Calling startForeground on every update meets the foreground requirement of each
            // startForegroundService start. It also refreshes the notification with the same id,
            // so the following notify posts identical content a second time.
            startForeground(NOTIFICATION_ID_PROGRESS, createProgressNotification())
            notificationManager?.notify(NOTIFICATION_ID_PROGRESS, createProgressNotification())
        }
    }

    /**
     * 显示完成通知
     */
    private fun showCompleteNotificationInternal(musicTitle: String) {
        val notification = createCompleteNotificationInternal(musicTitle)
        notificationManager?.notify(NOTIFICATION_ID_COMPLETE, notification)
    }

    /**
     * 显示失败通知
     */
    private fun showFailedNotificationInternal(musicTitle: String, error: String) {
        val notification = createFailedNotificationInternal(musicTitle, error)
        notificationManager?.notify(NOTIFICATION_ID_FAILED, notification)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the scope's job. The companion map is not cleared, so any entries still in it
        // carry over to the next instance in the same process.
        serviceScope.cancel()
    }
}
