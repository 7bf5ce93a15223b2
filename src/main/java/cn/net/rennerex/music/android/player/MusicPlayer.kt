/*
 * Plays a queue of songs with one MediaPlayer and mirrors everything into a StateFlow that the UI
 * and PlayerService read. Every track change goes through playAt. playAt reports the previous
 * song's listening time, releases the old player and bumps playToken. It then starts a player on a
 * local or server source, or fetches the song detail first. Listening time builds up in listenedMs
 * between resume and markPaused and is reported on stop or switch. initialize must run before
 * ensureService can start and bind PlayerService; until then, updateService does nothing.
 */
package cn.net.rennerex.music.android.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.preferences.SettingsManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 播放状态，位置和时长以毫秒计；播放列表为空时 currentIndex 为 -1
 */
data class PlayerState(
    val currentMusic: Music? = null,
    val isPlaying: Boolean = false,
    val playlist: List<Music> = emptyList(),
    val currentIndex: Int = -1,
    val currentPosition: Long = 0,
    val duration: Long = 0,
    val isBuffering: Boolean = false,
    val error: String? = null
)

/**
 * 播放器 - 用 MediaPlayer 播放队列中的歌曲
 *
 * 已下载的歌曲播放本地文件，否则播放服务器地址；启动并绑定 PlayerService，
 * 让通知和媒体会话跟随播放状态；每首歌结束或切换时向服务器上报收听时长。
 * 所有公开方法都在主线程调用。
 */
class MusicPlayer private constructor() {

    companion object {
        private const val TAG = "MusicPlayer"

        @JvmField
        val instance = MusicPlayer()

        fun getInstance(): MusicPlayer = instance
    }

    /**
     * The Main dispatcher keeps the ticker and the detail fetch on the main thread with the other
     * calls; SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var appContext: Context? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * True only from onPrepared until the next release; start, pause and seek are refused before
     * that, because MediaPlayer rejects them while preparing.
     */
    private var prepared = false
    /**
     * Raised for every new track, so callbacks of a replaced track are ignored.
     */
    private var playToken = 0
    private var tickerJob: Job? = null

    private var service: PlayerService? = null
    /**
     * Set from bindService's return and cleared on disconnect, so ensureService binds again only
     * once the connection is lost.
     */
    private var bound = false

    // 本曲已收听的毫秒数，以及这次开始播放时的时刻（未在播放时为 0）
    private var listenedMs = 0L
    private var resumedAt = 0L

    private val _playerState = MutableStateFlow(PlayerState())
    val playerState: StateFlow<PlayerState> = _playerState.asStateFlow()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type leaves service null, and updateService then does nothing.
            service = (binder as? PlayerService.PlayerBinder)?.getService()
            // Pushes the current song at once, because updates made before binding finished were
            // skipped while service was null.
            updateService(metadata = true)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            bound = false
        }
    }

    /**
     * 初始化（每次 Activity 创建都会调用）；只保存 application context
     */
    fun initialize(context: Context) {
        val app = context.applicationContext
        // The same application context means setup is already done, so recreating an Activity
        // keeps playback running.
        if (app === appContext) return
        // A new application context means a new process state: the old player and service go.
        releasePlayer()
        _playerState.value = PlayerState()
        appContext = app
        // With bound reset, the next playAt starts and binds PlayerService again through
        // ensureService.
        service = null
        bound = false
    }

    /**
     * 替换播放列表并从 startIndex 开始播放；空列表清空播放
     */
    fun setPlaylist(list: List<Music>, startIndex: Int = 0) {
        // An empty list stops playback and resets the state, leaving currentIndex at -1.
        if (list.isEmpty()) {
            stop()
            _playerState.value = PlayerState()
            return
        }
        _playerState.update { it.copy(playlist = list) }
        // Out-of-range indexes are clamped, e.g. startIndex 7 on a 5-song list plays the last
        // song.
        playAt(startIndex.coerceIn(0, list.lastIndex))
    }

    /**
     * 播放一首歌：已在列表中则跳到它，否则插在当前歌曲之后
     */
    fun playMusic(music: Music) {
        val state = _playerState.value
        // Matched by id, so another Music object for a queued song jumps to the existing entry
        // instead of adding a duplicate.
        val existing = state.playlist.indexOfFirst { it.id == music.id }
        if (existing >= 0) {
            playAt(existing)
            return
        }
        // With nothing played yet, currentIndex is -1, so the song is inserted at position 0.
        val insertAt = state.currentIndex + 1
        _playerState.update { it.copy(playlist = it.playlist.toMutableList().apply { add(insertAt, music) }) }
        playAt(insertAt)
    }

    fun togglePlayPause() {
        if (_playerState.value.isPlaying) pause() else play()
    }

    /**
     * 继续播放；停止或出错后从头重新播放当前歌曲
     */
    fun play() {
        val mp = mediaPlayer
        // Resumes only a prepared player; while preparing, onPrepared starts playback anyway.
        if (mp != null && prepared) {
            if (!mp.isPlaying) {
                mp.start()
                resumedAt = SystemClock.elapsedRealtime()
                setPlaying(true)
            }
        } else if (mp == null && _playerState.value.currentIndex >= 0) {
            // After stop or fail the player is gone, so the current song starts again from the
            // beginning through playAt.
            playAt(_playerState.value.currentIndex)
        }
    }

    fun pause() {
        val mp = mediaPlayer ?: return
        // Ignored while preparing, so a pause during buffering does not keep onPrepared from
        // starting playback.
        if (prepared && mp.isPlaying) {
            mp.pause()
            markPaused()
            setPlaying(false)
        }
    }

    /**
     * 停止播放并移除通知；队列和当前歌曲保留，play() 从头播放
     */
    fun stop() {
        // Reported before release so the span since the last resume is included.
        reportListened()
        releasePlayer()
        _playerState.update { it.copy(isPlaying = false, isBuffering = false, currentPosition = 0) }
        updateService()
        service?.stopForegroundService()
    }

    /**
     * 列表循环：最后一首之后回到第一首
     */
    fun playNext() {
        val state = _playerState.value
        if (state.playlist.isEmpty()) return
        // Example: index 4 in a 5-song list gives (4+1)%5 = 0.
        playAt((state.currentIndex + 1) % state.playlist.size)
    }

    /**
     * 列表循环：第一首之前是最后一首
     */
    fun playPrevious() {
        val state = _playerState.value
        if (state.playlist.isEmpty()) return
        // Index -1, when nothing has played yet, also goes to the last song.
        playAt(if (state.currentIndex <= 0) state.playlist.lastIndex else state.currentIndex - 1)
    }

    fun seekTo(positionMs: Int) {
        val mp = mediaPlayer ?: return
        if (!prepared) return
        // Clamped to 0..duration; a negative duration from MediaPlayer is treated as 0, so every
        // seek then goes to 0.
        val position = positionMs.coerceIn(0, mp.duration.coerceAtLeast(0))
        mp.seekTo(position)
        _playerState.update { it.copy(currentPosition = position.toLong()) }
        updateService()
    }

    private fun playAt(index: Int) {
        val list = _playerState.value.playlist
        // An invalid index changes nothing.
        if (index !in list.indices) return
        reportListened()
        releasePlayer()
        val music = list[index]
        // Raised before any async work, so a detail fetch or callback started for an earlier call
        // sees a different value and stops.
        val token = ++playToken
        // The state is set before the service is told, because the service reads it.
        _playerState.update {
            it.copy(
                currentMusic = music, currentIndex = index, isPlaying = false, currentPosition = 0,
                duration = music.duration * 1000L, isBuffering = true, error = null
            )
        }
        // Starts and binds PlayerService only on the first track or after the binding was lost.
        ensureService()
        updateService(metadata = true)

        // 已下载的歌曲优先播放本地文件
        val localPath = MusicDownloadManager.getLocalMusicPath(music.id)?.takeIf { File(it).exists() }
        // A recorded local path whose file is gone is ignored; the song then needs a url or a
        // detail fetch.
        if (localPath != null || music.url.isNotBlank()) {
            startPlayer(localPath ?: sourceOf(music), token)
            return
        }
        // 没有播放地址的歌曲先获取详情
        scope.launch {
            // A failed fetch is reported only if no other track was started meanwhile.
            val track = ApiService.getMusicDetail(music.id).getOrElse {
                if (token == playToken) fail(it.message ?: "获取歌曲信息失败")
                return@launch
            }
            // Checked again after the suspension, since playAt may have run while the request was
            // in flight.
            if (token != playToken) return@launch
            // The fetched song replaces every queue entry with the same id, so later plays have
            // its url without another fetch.
            _playerState.update { state ->
                state.copy(
                    currentMusic = track, duration = track.duration * 1000L,
                    playlist = state.playlist.map { if (it.id == track.id) track else it }
                )
            }
            startPlayer(sourceOf(track), token)
        }
    }

    /**
     * Local paths play as they are; server paths are joined with baseUrl.
     */
    private fun sourceOf(music: Music): String =
        if (ApiService.isLocalFile(music.url)) music.url else ApiService.getFullUrl(music.url)

    private fun startPlayer(source: String, token: Int) {
        val mp = MediaPlayer()
        // Stored before setup, so fail and releasePlayer can reach it even if setDataSource
        // throws.
        mediaPlayer = mp
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mp.setOnPreparedListener { if (token == playToken) onPrepared(it) }
            mp.setOnCompletionListener { if (token == playToken) onCompletion() }
            mp.setOnErrorListener { _, what, extra ->
                if (token == playToken) fail("播放失败 ($what, $extra)")
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and skip to the next song.
                true
            }
            mp.setDataSource(source)
            // Prepares without blocking the main thread; onPrepared then starts playback.
            mp.prepareAsync()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play $source", e)
            fail(e.message ?: "播放失败")
        }
    }

    private fun onPrepared(mp: MediaPlayer) {
        prepared = true
        mp.start()
        // The listening clock starts only here, so buffering time is not counted.
        resumedAt = SystemClock.elapsedRealtime()
        // Prefers the decoder's duration; when it reports 0 or less, the duration from the song's
        // data stays.
        _playerState.update {
            it.copy(
                isPlaying = true, isBuffering = false,
                duration = mp.duration.toLong().takeIf { d -> d > 0 } ?: it.duration
            )
        }
        updateService(metadata = true)
        startTicker()
    }

    private fun onCompletion() {
        markPaused()
        // Position is set to the end before playNext, which reports the listened time through
        // playAt.
        _playerState.update { it.copy(isPlaying = false, currentPosition = it.duration) }
        playNext()
    }

    private fun fail(message: String) {
        // Releasing resets prepared and drops the player, so a later play() restarts the song
        // through playAt.
        releasePlayer()
        _playerState.update { it.copy(isPlaying = false, isBuffering = false, error = message) }
        updateService()
    }

    private fun setPlaying(playing: Boolean) {
        // Reads the real position at the moment of change so the notification shows where playback
        // stopped.
        val position = mediaPlayer?.currentPosition?.toLong() ?: 0L
        _playerState.update { it.copy(isPlaying = playing, currentPosition = position) }
        updateService()
    }

    /**
     * 每秒刷新播放位置和通知
     */
    private fun startTicker() {
        // Cancels any earlier ticker so only one loop updates the position.
        tickerJob?.cancel()
        tickerJob = scope.launch {
            while (isActive) {
                delay(1000)
                // The loop ends once the player has been released.
                val mp = mediaPlayer ?: break
                if (prepared && mp.isPlaying) {
                    _playerState.update { it.copy(currentPosition = mp.currentPosition.toLong()) }
                    updateService()
                }
            }
        }
    }

    private fun releasePlayer() {
        tickerJob?.cancel()
        tickerJob = null
        // Every path that drops the player adds the played span before release.
        markPaused()
        mediaPlayer?.let {
            try {
                it.release()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to release MediaPlayer", e)
            }
        }
        mediaPlayer = null
        prepared = false
    }

    private fun markPaused() {
        if (resumedAt > 0) {
            // Example: resumed at 10,000 ms and paused at 73,500 ms adds 63,500 ms;
            // elapsedRealtime is not affected by changes to the wall clock.
            listenedMs += SystemClock.elapsedRealtime() - resumedAt
            resumedAt = 0
        }
    }

    /**
     * 上报当前歌曲的收听秒数（播放历史、收听统计和排行榜的数据来源），然后清零
     */
    private fun reportListened() {
        markPaused()
        val music = _playerState.value.currentMusic
        // Truncated to whole seconds, so under one second is never reported; 63,500 ms reports 63.
        val seconds = (listenedMs / 1000).toInt()
        listenedMs = 0
        if (music != null && seconds > 0) {
            // Sent in the background; playback does not wait for the result.
            scope.launch { ApiService.reportPlay(music.id, seconds) }
        }
    }

    private fun ensureService() {
        val context = appContext ?: return
        if (bound) return
        val intent = Intent(context, PlayerService::class.java)
        try {
            // Started as a foreground service before binding, so it keeps running without a bound
            // client; any exception is logged and leaves bound unchanged.
            ContextCompat.startForegroundService(context, intent)
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start PlayerService", e)
        }
    }

    /**
     * 通知栏是否显示播放进度：已绑定 PlayerService 时经由它保存并立即重建通知，否则直接保存设置
     */
    fun setShowNotificationProgress(show: Boolean) {
        service?.updateNotificationProgressVisibility(show) ?: SettingsManager.setShowNotificationProgress(show)
    }

    /**
     * 把当前状态告诉 PlayerService；metadata 为 true 时（换歌、时长变化）同时进入前台并更新元数据
     */
    private fun updateService(metadata: Boolean = false) {
        // Does nothing until bound, or while no song is current.
        val playerService = service ?: return
        val state = _playerState.value
        val music = state.currentMusic ?: return
        if (metadata) {
            // Called on every metadata update, so the service enters the foreground after
            // startForegroundService.
            playerService.startForegroundService()
            // The cover is the downloaded file if there is one, else the server cover; a blank
            // cover is passed as null.
            playerService.updateMediaMetadata(
                music.title,
                music.artist,
                state.duration,
                MusicDownloadManager.getLocalCoverPath(music.id) ?: music.cover.ifBlank { null },
                music.album ?: "未知专辑"
            )
        }
        playerService.updatePlaybackState(state.isPlaying, state.currentPosition, state.duration)
    }
}
