/*
 * Runs playback as a foreground service that mirrors the shared MusicPlayer singleton into a media
 * session and an ongoing media-style notification. Commands come in three ways: notification
 * buttons and media-button intents through onStartCommand, the session's transport callbacks, and
 * direct method calls from a bound client through PlayerBinder. Callers push state in through
 * updatePlaybackState and updateMediaMetadata. Each of these caches values, updates the session
 * and rebuilds the notification, which reads the player's live state and the album art stored in
 * the session. Cover art loads asynchronously on a main-thread scope and replaces the metadata
 * when it arrives. onDestroy cancels that scope and releases the session.
 */
package cn.net.rennerex.music.android.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver

import cn.net.rennerex.music.android.MainActivity
import cn.net.rennerex.music.android.R
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.preferences.SettingsManager

import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 播放服务 - 后台播放音乐，显示通知
 *
 * 华为设备特殊处理：
 * - 使用 IMPORTANCE_HIGH 确保通知显示
 */
class PlayerService : Service() {

    /**
     * Returned from onBind. A client in the same process can get this service instance from it and
     * call its public methods directly.
     */
    private val binder = PlayerBinder()
    /**
     * The main dispatcher keeps cover-loading coroutines on the main thread, where they touch the
     * session and the notification. SupervisorJob keeps one failed child from cancelling the
     * scope. The scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * This is null until initMediaSession runs in onCreate. Every use goes through ?., so calls
     * made before then quietly do nothing.
     */
    private var mediaSession: MediaSessionCompat? = null
    // 正在加载的封面；换歌时取消，旧歌的封面不会盖过新歌的元数据
    private var coverJob: Job? = null
    /**
     * This is assigned last in onCreate. Until then, updateNotification and
     * updateNotificationProgressVisibility skip their notify calls.
     */
    private var notificationManager: NotificationManager? = null

    // 缓存当前播放状态
    private var currentIsPlaying = false
    /**
     * onSeekTo reuses these cached values to republish state without waiting for the next push.
     */
    private var currentPositionMs = 0L
    /**
     * createNotification falls back to this value while the player itself reports a duration of
     * zero or less.
     */
    private var currentDurationMs = 0L

    // 华为设备标志
    private var isHuaWeiDevice = false

    /**
     * The action strings also serve as request codes, through hashCode in createPendingIntent.
     */
    companion object {
        const val CHANNEL_ID = "music_playback_channel"
        const val NOTIFICATION_ID = 1
        const val ACTION_PLAY = "cn.net.rennerex.music.android.ACTION_PLAY"
        const val ACTION_PAUSE = "cn.net.rennerex.music.android.ACTION_PAUSE"
        const val ACTION_PREVIOUS = "cn.net.rennerex.music.android.ACTION_PREVIOUS"
        const val ACTION_NEXT = "cn.net.rennerex.music.android.ACTION_NEXT"
        const val ACTION_STOP = "cn.net.rennerex.music.android.ACTION_STOP"

        // 进度条最大值
        const val PROGRESS_MAX = 1000
    }

    /**
     * This is a plain local Binder, so getService only works for clients in the same process.
     */
    inner class PlayerBinder : Binder() {
        fun getService(): PlayerService = this@PlayerService
    }

    /**
     * 检测是否为华为设备
     */
    private fun detectHuaWeiDevice() {
        // Locale.ROOT keeps the lowercase step independent of the device's language settings.
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
        val brand = Build.BRAND.lowercase(Locale.ROOT)
        isHuaWeiDevice = manufacturer.contains("huawei") ||
                         manufacturer.contains("honor") ||
                         brand.contains("huawei") ||
                         brand.contains("honor")
        Log.d("PlayerService", "HuaWei device detected: $isHuaWeiDevice")
    }

    override fun onCreate() {
        super.onCreate()
        // This must run before createNotificationChannel, which reads isHuaWeiDevice to pick the
        // importance. An existing channel keeps its importance, so the flag only matters when the
        // channel is first created.
        detectHuaWeiDevice()
        createNotificationChannel()
        // The session is created before any notification is built, because createNotification
        // passes its token to MediaStyle.
        initMediaSession()
        notificationManager = getSystemService(NotificationManager::class.java)
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Intents from notification buttons and from MediaButtonReceiver arrive here. A null or
     * unknown action does nothing. START_NOT_STICKY tells the system not to recreate the service
     * after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Play and pause do what they say, so a notification built before a state change
            // cannot invert it.
            ACTION_PLAY -> MusicPlayer.getInstance().play()
            ACTION_PAUSE -> MusicPlayer.getInstance().pause()
            ACTION_PREVIOUS -> MusicPlayer.getInstance().playPrevious()
            ACTION_NEXT -> MusicPlayer.getInstance().playNext()
            // 耳机等媒体按键经 MediaButtonReceiver 送到这里，交给 session 的回调处理
            Intent.ACTION_MEDIA_BUTTON -> MediaButtonReceiver.handleIntent(mediaSession, intent)
            // Stops the player, removes the notification, and ends the service. The session itself
            // is released later, in onDestroy.
            ACTION_STOP -> {
                MusicPlayer.getInstance().stop()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun createNotificationChannel() {
        // Notification channels exist only on API 26 and later. Older versions rely on the builder
        // priority set in createNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 华为设备使用更高的重要性级别以确保通知显示
            val importance = if (isHuaWeiDevice) {
                NotificationManager.IMPORTANCE_HIGH
            } else {
                NotificationManager.IMPORTANCE_LOW
            }

            val channel = NotificationChannel(
                CHANNEL_ID,
                "音乐播放",
                importance
            ).apply {
                description = "音乐播放控制"
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // 华为设备不播放声音避免干扰
                if (isHuaWeiDevice) {
                    // These settings keep the high-importance channel from making a sound or
                    // vibrating on every update.
                    setSound(null, null)
                    enableVibration(false)
                }
            }

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    private fun initMediaSession() {
        // Passing this receiver lets the session receive media-button events through
        // MediaButtonReceiver.
        val mediaButtonReceiverComponent = ComponentName(this, MediaButtonReceiver::class.java)
        mediaSession = MediaSessionCompat(this, "RennerexMusic", mediaButtonReceiverComponent, null).apply {
            // These flags make the session accept both hardware media buttons and transport
            // controls from controllers.
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

            // 为 session 设置点击跳转的 PendingIntent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setSessionActivity(createSessionActivityPendingIntent())
            }

            // Each handler below forwards to the MusicPlayer singleton, so the session and the
            // notification buttons drive the same player.
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    Log.d("PlayerService", "MediaSession onPlay received")
                    MusicPlayer.getInstance().play()
                }
                override fun onPause() {
                    Log.d("PlayerService", "MediaSession onPause received")
                    MusicPlayer.getInstance().pause()
                }
                override fun onSkipToNext() {
                    Log.d("PlayerService", "MediaSession onSkipToNext received")
                    MusicPlayer.getInstance().playNext()
                }
                override fun onSkipToPrevious() {
                    Log.d("PlayerService", "MediaSession onSkipToPrevious received")
                    MusicPlayer.getInstance().playPrevious()
                }
                // Unlike ACTION_STOP, this removes the notification but does not call stopSelf, so
                // the service keeps running.
                override fun onStop() {
                    Log.d("PlayerService", "MediaSession onStop received")
                    MusicPlayer.getInstance().stop()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                }
                // The seek position is passed to the player as an Int. State is republished at
                // once with the new position and the cached play flag and duration, so controllers
                // show the jump immediately.
                override fun onSeekTo(pos: Long) {
                    Log.d("PlayerService", "MediaSession onSeekTo: $pos")
                    MusicPlayer.getInstance().seekTo(pos.toInt())
                    updatePlaybackState(currentIsPlaying, pos, currentDurationMs)
                }
                override fun onSetPlaybackSpeed(speed: Float) {
                    Log.d("PlayerService", "MediaSession onSetPlaybackSpeed: $speed")
                }
            })

            // 确保 session 激活（即使没有播放，也保持激活状态以显示进度条）
            isActive = true
            Log.d("PlayerService", "MediaSession initialized, isActive: true")
        }
    }

    /**
     * 创建 session 点击跳转的 PendingIntent，失败时返回 null
     */
    private fun createSessionActivityPendingIntent(): PendingIntent? {
        // Any failure here is logged and returns null, which is then passed to setSessionActivity.
        return try {
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // This uses request code 0 and an equal Intent to the content intent in
            // createNotification, so both resolve to the same PendingIntent, refreshed by
            // FLAG_UPDATE_CURRENT.
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } catch (e: Exception) {
            Log.e("PlayerService", "Failed to create session activity pending intent", e)
            null
        }
    }

    /**
     * 启动前台服务（显示通知）
     */
    fun startForegroundService() {
        // The notification is built from the player's state at this moment. Later changes reach it
        // through updateNotification.
        startForeground(NOTIFICATION_ID, createNotification())
    }

    /**
     * 停止前台服务
     */
    fun stopForegroundService() {
        // This removes the notification and leaves the foreground state, but the service keeps
        // running.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * 更新通知
     */
    fun updateNotification() {
        val notification = createNotification()
        // Posting under NOTIFICATION_ID replaces the foreground notification in place instead of
        // adding a second one.
        notificationManager?.notify(NOTIFICATION_ID, notification)
    }

    /**
     * 更新通知进度条显示设置
     * 不影响通知功能，只切换是否显示进度条
     */
    fun updateNotificationProgressVisibility(show: Boolean) {
        // 设置有变化时才保存
        if (show != SettingsManager.isShowNotificationProgress()) {
            SettingsManager.setShowNotificationProgress(show)
        }

        // 如果当前有歌曲，立即重建通知以反映新设置
        val state = MusicPlayer.getInstance().playerState.value
        // The notification is rebuilt only when a song is loaded. startForeground posts it and
        // also puts the service back in the foreground if it had left.
        if (state.currentMusic != null) {
            val notification = createNotification()
            startForeground(NOTIFICATION_ID, notification)
            notificationManager?.notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * 更新播放状态（基于时间戳）并刷新通知
     */
    fun updatePlaybackState(isPlaying: Boolean, positionMs: Long, durationMs: Long) {
        // These cached fields let onSeekTo and createNotification work without a fresh push.
        currentIsPlaying = isPlaying
        currentPositionMs = positionMs
        currentDurationMs = durationMs

        // Only two states are reported, so anything that is not playing shows as paused.
        val state = if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED

        val playbackState = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_STOP or
                PlaybackStateCompat.ACTION_SET_RATING
            )
            .setState(
                state,
                positionMs,
                if (isPlaying) 1.0f else 0f,
                SystemClock.elapsedRealtime()
            )
            .setBufferedPosition(durationMs)
            .build()

        mediaSession?.setPlaybackState(playbackState)

        // 播放时确保 session 保持激活状态
        if (isPlaying && !(mediaSession?.isActive ?: false)) {
            mediaSession?.isActive = true
            Log.d("PlayerService", "MediaSession re-activated for playback")
        }

        // 状态变化时立即更新通知，确保状态同步
        updateNotification()
    }

    /**
     * 更新媒体元数据
     */
    fun updateMediaMetadata(
        title: String,
        artist: String,
        durationMs: Long,
        coverUrl: String?,
        album: String = "未知专辑"
    ) {
        // Caching this early lets the notification show determinate progress before the player
        // reports its own duration.
        currentDurationMs = durationMs

        // 获取播放列表信息
        val playerState = MusicPlayer.getInstance().playerState.value
        val playlistSize = playerState.playlist.size
        // The player's zero-based index becomes a one-based track number, so index 0 is reported
        // as track 1.
        val currentIndex = playerState.currentIndex + 1

        val metadataBuilder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)
            .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, currentIndex.toLong())
            .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, playlistSize.toLong())
            .putString(MediaMetadataCompat.METADATA_KEY_GENRE, "音乐")

        // This text-only metadata replaces the whole previous set, including its art. The
        // notification therefore shows the app icon until the new cover arrives.
        mediaSession?.setMetadata(metadataBuilder.build())

        // 异步加载封面图（先取消上一首还没加载完的封面）
        coverJob?.cancel()
        if (coverUrl != null) {
            // The coroutine captures this call's title, duration and list position, so the
            // metadata it publishes matches the song that started it.
            coverJob = serviceScope.launch {
                try {
                    val bitmap = loadCoverBitmap(coverUrl)
                    if (bitmap != null) {
                        // setMetadata replaces everything, so the text fields are written again
                        // together with the bitmap. The bitmap is stored under three art keys, and
                        // createNotification reads ALBUM_ART.
                        val metadata = MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)
                            .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, currentIndex.toLong())
                            .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, playlistSize.toLong())
                            .putString(MediaMetadataCompat.METADATA_KEY_GENRE, "音乐")
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
                            .build()
                        mediaSession?.setMetadata(metadata)
                        updateNotification()
                    }
                } catch (e: Exception) {
                    Log.e("PlayerService", "Failed to load cover bitmap", e)
                }
            }
        }
    }

    private suspend fun loadCoverBitmap(url: String): Bitmap? {
        return try {
            val data = if (ApiService.isLocalFile(url)) Uri.parse("file://$url") else ApiService.getFullUrl(url)
            val request = ImageRequest.Builder(this)
                .data(data)
                .allowHardware(false)
                .build()
            val loader = ImageLoader(this)
            val result = loader.execute(request)
            // A failed load, or a drawable that is not a BitmapDrawable, yields null, and the
            // caller then leaves the text-only metadata in place.
            if (result is SuccessResult) {
                val drawable = result.drawable
                if (drawable is BitmapDrawable) {
                    drawable.bitmap
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            // Every exception is turned into null here, so load errors do not reach the caller's
            // catch block.
            null
        }
    }

    private fun createNotification(): Notification {
        // This reads the player's live state rather than the cached fields. Only the duration
        // falls back to currentDurationMs.
        val state = MusicPlayer.getInstance().playerState.value
        val currentMusic = state.currentMusic
        val isPlaying = state.isPlaying
        val currentPosition = state.currentPosition
        val duration = if (state.duration > 0) state.duration else currentDurationMs

        // 点击通知返回应用
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Tapping the notification brings up MainActivity. SINGLE_TOP reuses an existing instance
        // that is already on top.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 根据播放状态选择播放/暂停按钮
        val playPauseAction = if (isPlaying) {
            // While playing, the middle button sends ACTION_PAUSE. When paused, it sends
            // ACTION_PLAY.
            NotificationCompat.Action(
                R.drawable.ic_pause,
                "暂停",
                createPendingIntent(ACTION_PAUSE)
            )
        } else {
            NotificationCompat.Action(
                R.drawable.ic_play,
                "播放",
                createPendingIntent(ACTION_PLAY)
            )
        }

        // 创建控制按钮
        val previousAction = NotificationCompat.Action(
            R.drawable.ic_previous,
            "上一首",
            createPendingIntent(ACTION_PREVIOUS)
        )

        val nextAction = NotificationCompat.Action(
            R.drawable.ic_next,
            "下一首",
            createPendingIntent(ACTION_NEXT)
        )

        // 创建基础通知
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(currentMusic?.title ?: "未播放")
            .setContentText(currentMusic?.artist ?: "未知艺术家")
            .setSubText("云能音乐")
            .setSmallIcon(R.drawable.logo)
            .setContentIntent(pendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .addAction(previousAction)
            .addAction(playPauseAction)
            .addAction(nextAction)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession?.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
            .setOngoing(isPlaying)
            .setOnlyAlertOnce(true)

        // 获取当前 MediaSession 的封面图
        val albumArt = mediaSession?.controller?.metadata?.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)
        if (albumArt != null) {
            builder.setLargeIcon(albumArt)
        } else {
            // 默认使用应用图标
            val drawable = applicationInfo.loadIcon(packageManager)
            val bitmap = when (drawable) {
                is BitmapDrawable -> drawable.bitmap
                else -> {
                    // Icons that are not BitmapDrawables, such as adaptive icons, are drawn onto a
                    // new bitmap. coerceAtLeast(1) covers drawables with no intrinsic size, since
                    // createBitmap rejects sizes of zero or less.
                    val bitmap = Bitmap.createBitmap(
                        drawable.intrinsicWidth.coerceAtLeast(1),
                        drawable.intrinsicHeight.coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                    bitmap
                }
            }
            builder.setLargeIcon(bitmap)
        }

        // 根据用户设置决定是否显示进度条
        if (SettingsManager.isShowNotificationProgress()) {
            if (duration > 0) {
                // Multiplying before dividing keeps precision. For example, 90,000 * 1000 /
                // 180,000 = 500, while dividing first would truncate 90,000 / 180,000 to 0.
                val progress = (currentPosition * PROGRESS_MAX / duration).toInt()
                builder.setProgress(PROGRESS_MAX, progress, false)
            } else {
                // 歌曲信息未获取到，显示不确定进度条
                builder.setProgress(0, 0, true)
            }
        }

        return builder.build()
    }

    private fun createPendingIntent(action: String): PendingIntent {
        val intent = Intent(this, PlayerService::class.java).apply {
            this.action = action
        }
        // Each action gets its own request code from hashCode. FLAG_UPDATE_CURRENT reuses the
        // existing PendingIntent for that action on every rebuild.
        return PendingIntent.getService(
            this, action.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scope is cancelled before the session is released, so a pending cover job cannot
        // write metadata to a released session.
        serviceScope.cancel()
        mediaSession?.release()
    }
}
