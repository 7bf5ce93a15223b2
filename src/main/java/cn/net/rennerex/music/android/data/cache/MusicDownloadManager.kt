/*
 * Keeps a local library of downloaded tracks and playlists under the app's external files
 * directory, and mirrors it in StateFlows that the UI can observe. init must run first, because it
 * sets the context that every path helper and notification uses, loads the two JSON records and
 * creates the music and cover folders. In downloadMusic, a track's id is marked as downloading in
 * downloadStates, its audio and cover are fetched in parallel through one shared OkHttp client,
 * and a DownloadedMusic record is then appended, which rewrites downloaded.json and recomputes
 * totalDownloadSize. Cancelling works through the shared activeCalls map and the isDownloading
 * flag, which the transfer loop checks. A playlist download calls downloadMusic for each track in
 * turn, then stores a DownloadedPlaylist holding the ids that succeeded.
 */
package cn.net.rennerex.music.android.data.cache

import android.content.Context
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.download.MusicDownloadNotificationService
import cn.net.rennerex.music.android.data.model.Music
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink

object MusicDownloadManager {
    /**
     * Set only by init; any method that touches files or notifications before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private val gson = Gson()
    /**
     * The SupervisorJob keeps one failed launched download from cancelling the others running in
     * this scope.
     */
    private val downloadScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Keyed by music id and held only in memory. Entries outlive the download: they are dropped
     * only by deleteDownloadedMusic and deleteAllDownloads, while cancelDownload just resets an
     * entry to its defaults.
     */
    private val _downloadStates = MutableStateFlow<Map<Int, DownloadState>>(emptyMap())
    val downloadStates: StateFlow<Map<Int, DownloadState>> = _downloadStates.asStateFlow()

    private val _downloadedMusicList = MutableStateFlow<List<DownloadedMusic>>(emptyList())
    val downloadedMusicList: StateFlow<List<DownloadedMusic>> = _downloadedMusicList.asStateFlow()

    private val _downloadedPlaylists = MutableStateFlow<List<DownloadedPlaylist>>(emptyList())
    val downloadedPlaylists: StateFlow<List<DownloadedPlaylist>> = _downloadedPlaylists.asStateFlow()

    /**
     * Always the sum of fileSize over downloadedMusicList, recomputed by calculateTotalSize after
     * each change to that list.
     */
    private val _totalDownloadSize = MutableStateFlow(0L)
    val totalDownloadSize: StateFlow<Long> = _totalDownloadSize.asStateFlow()

    /**
     * The files are laid out as <external files>/downloads/music, /downloads/cover,
     * /downloads/downloaded.json and /downloads/playlists.json.
     */
    private const val DOWNLOADS_DIR = "downloads"
    private const val MUSIC_DIR = "music"
    private const val COVER_DIR = "cover"
    private const val DOWNLOADED_LIST_FILE = "downloaded.json"
    private const val PLAYLISTS_FILE = "playlists.json"

    // HTTP 客户端配置
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(3, 5, TimeUnit.MINUTES))
        .retryOnConnectionFailure(true)
        .build()

    /**
     * 进行中的音频请求（按歌曲 id），cancelDownload 取消它即中断传输。
     */
    private val activeCalls = ConcurrentHashMap<Int, Call>()

    /**
     * The application context is kept instead of the one passed in, so this long-lived object
     * holds no Activity. Both loaders check that their file exists, so they are safe to run before
     * the folders are created.
     */
    fun init(ctx: Context) {
        context = ctx.applicationContext
        loadDownloadedList()
        loadDownloadedPlaylists()
        createDirectories()
    }

    /**
     * Fire-and-forget wrapper around downloadMusic; both callbacks are switched to the main
     * thread.
     */
    fun startDownload(
        music: Music,
        playlistId: Int? = null,
        onComplete: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        downloadScope.launch {
            val result = downloadMusic(music, playlistId)
            withContext(Dispatchers.Main) {
                // A track that is already downloaded counts as success, while a second request for
                // a track still in progress reaches onError with "正在下载中".
                if (result.isSuccess) {
                    onComplete?.invoke()
                } else {
                    onError?.invoke(result.exceptionOrNull()?.message ?: "下载失败")
                }
            }
        }
    }

    private fun createDirectories() {
        // mkdirs returns false when a folder already exists, and that result is ignored here.
        val dir = File(context.getExternalFilesDir(null), DOWNLOADS_DIR)
        File(dir, MUSIC_DIR).mkdirs()
        File(dir, COVER_DIR).mkdirs()
    }

    /**
     * These paths are rebuilt from the context on each call, so nothing is cached between calls.
     */
    private fun getMusicDir(): File = File(context.getExternalFilesDir(null), "$DOWNLOADS_DIR/$MUSIC_DIR")
    private fun getCoverDir(): File = File(context.getExternalFilesDir(null), "$DOWNLOADS_DIR/$COVER_DIR")
    private fun getDownloadedListFile(): File = File(context.getExternalFilesDir(null), "$DOWNLOADS_DIR/$DOWNLOADED_LIST_FILE")
    private fun getPlaylistsFile(): File = File(context.getExternalFilesDir(null), "$DOWNLOADS_DIR/$PLAYLISTS_FILE")

    /**
     * All four lookups scan the current snapshot of the flows, so a download still running reads
     * as not downloaded.
     */
    fun isMusicDownloaded(musicId: Int): Boolean = _downloadedMusicList.value.any { it.musicId == musicId }
    fun getDownloadState(musicId: Int): DownloadState? = _downloadStates.value[musicId]
    fun getLocalMusicPath(musicId: Int): String? = _downloadedMusicList.value.find { it.musicId == musicId }?.localMusicPath
    fun getLocalCoverPath(musicId: Int): String? = _downloadedMusicList.value.find { it.musicId == musicId }?.localCoverPath

    /**
     * Tracks are downloaded one at a time. A failed track still counts toward progress but is left
     * out of musicIds, and the playlist record is saved even if no track succeeded. For example,
     * with 10 tracks of which 2 fail, onProgress runs from (1, 10) to (10, 10) and musicIds holds
     * 8 ids.
     */
    suspend fun downloadPlaylist(
        playlistId: Int,
        musicList: List<Music>,
        playlistName: String,
        playlistCover: String,
        description: String = "",
        onProgress: (completed: Int, total: Int) -> Unit = { _, _ -> }
    ) {
        val total = musicList.size
        var completed = 0
        val downloadedMusicIds = mutableListOf<Int>()

        // 逐首下载，每完成一首回报一次进度
        for (music in musicList) {
            // A track that is already downloaded returns its existing record, so it keeps the
            // playlistId it was first saved with, which may be null.
            val result = downloadMusic(music, playlistId)
            if (result.isSuccess) {
                downloadedMusicIds.add(music.id)
            }
            completed++
            onProgress(completed, total)
        }

        val downloadedPlaylist = DownloadedPlaylist(
            playlistId = playlistId,
            name = playlistName,
            cover = playlistCover,
            description = description,
            musicIds = downloadedMusicIds,
            downloadedAt = System.currentTimeMillis()
        )
        // The record replaces any earlier one with the same playlistId.
        addToDownloadedPlaylists(downloadedPlaylist)
    }

    fun downloadPlaylistAsync(
        playlistId: Int,
        musicList: List<Music>,
        playlistName: String,
        playlistCover: String,
        description: String = "",
        onProgress: (completed: Int, total: Int) -> Unit = { _, _ -> },
        onComplete: (() -> Unit)? = null
    ) {
        // Unlike startDownload, onProgress and onComplete run here on the scope's IO threads, not
        // on the main thread.
        downloadScope.launch {
            downloadPlaylist(playlistId, musicList, playlistName, playlistCover, description, onProgress)
            onComplete?.invoke()
        }
    }

    fun isPlaylistDownloaded(playlistId: Int): Boolean = _downloadedPlaylists.value.any { it.playlistId == playlistId }

    /**
     * The result follows the order of downloadedMusicList, not playlist order. Ids whose track
     * records were deleted drop out silently.
     */
    fun getPlaylistMusic(playlistId: Int): List<DownloadedMusic> {
        val playlist = _downloadedPlaylists.value.find { it.playlistId == playlistId } ?: return emptyList()
        return _downloadedMusicList.value.filter { playlist.musicIds.contains(it.musicId) }
    }

    /**
     * The Music objects point at local files (see getDownloadedMusic), so they can be played
     * offline.
     */
    fun getPlaylistMusicObjects(playlistId: Int): List<Music> {
        return getPlaylistMusic(playlistId).mapNotNull { downloaded ->
            getDownloadedMusic(downloaded.musicId)
        }
    }

    suspend fun deleteDownloadedPlaylist(playlistId: Int) = withContext(Dispatchers.IO) {
        val playlist = _downloadedPlaylists.value.find { it.playlistId == playlistId } ?: return@withContext
        // Track files and records are deleted before the playlist entry itself is removed and
        // saved; a track that another downloaded playlist holds, or that was downloaded alone, stays.
        playlist.musicIds.forEach { musicId ->
            val shared = _downloadedPlaylists.value.any { it.playlistId != playlistId && musicId in it.musicIds }
            // Only records with a non-null playlistId are deleted, and that id need not be this
            // playlist. For example, if track 7 was saved while downloading playlist 1 and is also
            // in playlist 2, deleting playlist 1 keeps it because playlist 2 holds it; deleting
            // playlist 2 later removes it.
            if (!shared && _downloadedMusicList.value.find { it.musicId == musicId }?.playlistId != null) deleteDownloadedMusic(musicId)
        }
        val updatedList = _downloadedPlaylists.value.filter { it.playlistId != playlistId }
        _downloadedPlaylists.value = updatedList
        saveDownloadedPlaylists()
    }

    private fun addToDownloadedPlaylists(playlist: DownloadedPlaylist) {
        // Removing before adding makes a re-download replace the old entry and move it to the end
        // of the list.
        val currentList = _downloadedPlaylists.value.toMutableList()
        currentList.removeAll { it.playlistId == playlist.playlistId }
        currentList.add(playlist)
        _downloadedPlaylists.value = currentList
        saveDownloadedPlaylists()
    }

    private fun saveDownloadedPlaylists() {
        // A failed write is only printed, and the in-memory list keeps the change.
        try {
            val file = getPlaylistsFile()
            val json = gson.toJson(_downloadedPlaylists.value)
            // 同下载列表：先写临时文件再改名
            val tempFile = File(file.path + ".tmp")
            tempFile.writeText(json)
            tempFile.renameTo(file)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadDownloadedPlaylists() {
        try {
            val file = getPlaylistsFile()
            // Unlike the track list, these entries are not checked against files on disk.
            if (file.exists()) {
                val json = file.readText()
                val type = DownloadedPlaylistListTypeToken().type
                // Gson returns null for an empty file, which becomes an empty list. A parse error
                // also leaves the list empty but does not overwrite the file.
                _downloadedPlaylists.value = gson.fromJson(json, type) ?: emptyList()
            }
        } catch (e: Exception) {
            _downloadedPlaylists.value = emptyList()
        }
    }

    /**
     * On success the Result holds a DownloadedMusic, which is either the existing record or the
     * new one. Expected failures come back as Result.failure rather than being thrown.
     */
    suspend fun downloadMusic(
        music: Music,
        playlistId: Int? = null
    ): Result<Any> = withContext(Dispatchers.IO) {
        try {
            // An already downloaded track returns at once, with no network call and no change to
            // its state.
            if (isMusicDownloaded(music.id)) {
                return@withContext Result.success(_downloadedMusicList.value.find { it.musicId == music.id }!!)
            }
            if (_downloadStates.value[music.id]?.isDownloading == true) {
                return@withContext Result.failure(Exception("正在下载中"))
            }

            // This must come before downloadMusicFile runs. It reads this flag right after
            // registering its call, and it would cancel the call at once if the flag were not yet
            // true.
            updateDownloadState(music.id, DownloadState(
                musicId = music.id,
                title = music.title,
                isDownloading = true,
                progress = 0
            ))
            // 显示下载进度通知（初始状态）
            MusicDownloadNotificationService.showProgressNotification(context, music.id, music.title, 0)

            // 并行下载音乐文件和封面
            val musicFileDeferred = async { downloadMusicFile(music) }
            // downloadCoverFile always returns success, with a null path when it fails, so a
            // missing cover never fails the download.
            val coverFileDeferred = async { downloadCoverFile(music) }

            // Both results are awaited before the audio result is checked, so the cover fetch
            // always finishes.
            val musicResult = musicFileDeferred.await()
            val coverResult = coverFileDeferred.await()

            if (musicResult.isFailure) {
                // A cancelled download goes back to the reset state cancelDownload set.
                val cancelled = musicResult.exceptionOrNull() is CancellationException
                // A cancel ends in the default state: empty title, not downloading, no error,
                // which matches what cancelDownload set. Other failures keep the title and record
                // the message.
                updateDownloadState(music.id, if (cancelled) DownloadState(musicId = music.id) else DownloadState(
                    musicId = music.id,
                    title = music.title,
                    isDownloading = false,
                    error = musicResult.exceptionOrNull()?.message ?: "下载失败"
                ))
                // 显示失败通知（取消不算失败，只从进度通知里移除）
                if (!cancelled) MusicDownloadNotificationService.showFailedNotification(
                    context,
                    music.id,
                    music.title,
                    musicResult.exceptionOrNull()?.message ?: "下载失败"
                ) else MusicDownloadNotificationService.removeCancelledDownload(context, music.id)
                return@withContext Result.failure(musicResult.exceptionOrNull() ?: Exception("下载失败"))
            }

            // The default never applies here, because a failed audio result has already returned
            // above.
            val localMusicPath = musicResult.getOrDefault("")
            val localCoverPath = coverResult.getOrNull()
            // This is the size of the file written just now, in bytes; File.length gives 0 if the
            // file is missing.
            val fileSize = File(localMusicPath).length()

            val downloadedMusic = DownloadedMusic(
                musicId = music.id,
                title = music.title,
                artist = music.artist,
                duration = music.duration,
                cover = music.cover,
                localMusicPath = localMusicPath,
                localCoverPath = localCoverPath,
                downloadedAt = System.currentTimeMillis(),
                fileSize = fileSize,
                playlistId = playlistId
            )

            // The record is added and saved before the state turns isDownloaded. An observer that
            // sees isDownloaded therefore also finds isMusicDownloaded true.
            addToDownloadedList(downloadedMusic)
            updateDownloadState(music.id, DownloadState(
                musicId = music.id,
                title = music.title,
                isDownloading = false,
                progress = 100,
                isDownloaded = true,
                localMusicPath = localMusicPath,
                localCoverPath = localCoverPath
            ))
            // 显示下载完成通知
            MusicDownloadNotificationService.showCompleteNotification(context, music.id, music.title)

            Result.success(downloadedMusic)
        } catch (e: Exception) {
            e.printStackTrace()
            updateDownloadState(music.id, DownloadState(
                musicId = music.id,
                title = music.title,
                isDownloading = false,
                error = e.message ?: "下载失败"
            ))
            MusicDownloadNotificationService.showFailedNotification(context, music.id, music.title, e.message ?: "下载失败")
            Result.failure(e)
        }
    }

    /**
     * 下载音乐文件（流式写入，按百分比更新下载状态，每 5% 更新一次通知）
     */
    private suspend fun downloadMusicFile(music: Music): Result<String> = withContext(Dispatchers.IO) {
        // For a URL ending in "songs/a.mp3?x=1", the name is "a.mp3" and the target for id 42 is
        // "42_a.mp3". The id prefix keeps same-named files of different tracks apart.
        val fileName = music.url.substringAfterLast("/").substringBefore("?")
        val targetFile = File(getMusicDir(), "${music.id}_$fileName")
        val call = httpClient.newCall(Request.Builder().url(ApiService.getFullUrl(music.url)).get().build())
        // The call is registered before execute so that cancelDownload can find it while the
        // transfer is blocked.
        activeCalls[music.id] = call
        // A cancel that came before the call was registered still stops it.
        if (_downloadStates.value[music.id]?.isDownloading != true) call.cancel()
        try {
            // use closes the response on every path, including the early returns. A non-2xx reply
            // fails with its code, for example "下载失败: 404", before the target file is opened.
            call.execute().use { response ->
                if (!response.isSuccessful) return@withContext Result.failure(Exception("下载失败: ${response.code}"))
                val body = response.body ?: return@withContext Result.failure(Exception("响应为空"))
                // contentLength is -1 when the server sends no length. Progress then stays where
                // it is, and no progress notifications follow until completion.
                val totalBytes = body.contentLength()

                body.byteStream().use { input ->
                    FileOutputStream(targetFile).use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        var totalBytesRead = 0L
                        var lastProgress = 0
                        var lastNotificationProgress = -1

                        // Reads in 8 KB chunks until read returns -1 at the end of the stream.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            // Bytes already buffered are not written after a cancel.
                            if (call.isCanceled()) throw IOException("Canceled")
                            output.write(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead

                            if (totalBytes > 0) {
                                // The multiply is done in Long and the division floors: 3,500,000
                                // of 10,000,000 bytes gives 35, and 100 is reached only with the
                                // last byte.
                                val currentProgress = (totalBytesRead * 100 / totalBytes).toInt()
                                // The state is published only when the whole percentage changes,
                                // so there are at most about 100 updates for each file.
                                if (currentProgress != lastProgress) {
                                    lastProgress = currentProgress
                                    // 更新下载进度
                                    val currentState = _downloadStates.value[music.id]
                                    // copy keeps the title and flags; a new downloading state is
                                    // built only if the entry has been removed.
                                    val newState = currentState?.copy(progress = currentProgress)
                                        ?: DownloadState(music.id, music.title, isDownloading = true, progress = currentProgress)
                                    updateDownloadState(music.id, newState)

                                    // 每下载 5% 更新一次通知
                                    if (currentProgress - lastNotificationProgress >= 5 || currentProgress == 100) {
                                        lastNotificationProgress = currentProgress
                                        MusicDownloadNotificationService.showProgressNotification(
                                            context,
                                            music.id,
                                            music.title,
                                            currentProgress
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Result.success(targetFile.absolutePath)
        } catch (e: Exception) {
            // A partly written file is removed; a cancelled call is reported as a CancellationException.
            targetFile.delete()
            Result.failure(if (call.isCanceled()) CancellationException("已取消") else e)
        } finally {
            // The two-argument remove drops the entry only if it still maps to this call, so a
            // newer call registered for the same id stays in place.
            activeCalls.remove(music.id, call)
        }
    }

    /**
     * Always returns success: a null path for a blank cover, a non-2xx reply or any exception.
     * This request is not tracked in activeCalls, so cancelDownload does not stop it.
     */
    private suspend fun downloadCoverFile(music: Music): Result<String?> = withContext(Dispatchers.IO) {
        try {
            if (music.cover.isBlank()) return@withContext Result.success(null)
            val fileName = music.cover.substringAfterLast("/").substringBefore("?")
            val targetFile = File(getCoverDir(), "${music.id}_$fileName")

            httpClient.newCall(Request.Builder().url(ApiService.getFullUrl(music.cover)).build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext Result.success(null)
                // The whole cover body is read into memory and then written in one go.
                targetFile.sink().buffer().use { sink -> response.body?.bytes()?.let { sink.write(it) } }
            }
            Result.success(targetFile.absolutePath)
        } catch (e: Exception) {
            Result.success(null)
        }
    }

    fun cancelDownload(musicId: Int) {
        val state = _downloadStates.value[musicId]
        // The state entry is reset to its defaults and the transfer's call is cancelled, which ends
        // the read loop; downloadMusic then deletes the partial file.
        if (state?.isDownloading == true) updateDownloadState(musicId, DownloadState(musicId = musicId))
        // If no call is registered yet, remove returns null. The reset above then makes
        // downloadMusicFile cancel the call it registers next.
        activeCalls.remove(musicId)?.cancel()
    }

    /**
     * Does nothing for an unknown id. Otherwise it deletes both files, removes and saves the
     * record, and drops the state entry. Playlist records still list the id, but getPlaylistMusic
     * filters it out.
     */
    suspend fun deleteDownloadedMusic(musicId: Int) = withContext(Dispatchers.IO) {
        val downloadedMusic = _downloadedMusicList.value.find { it.musicId == musicId } ?: return@withContext
        File(downloadedMusic.localMusicPath).takeIf { it.exists() }?.delete()
        downloadedMusic.localCoverPath?.let { path -> File(path).takeIf { it.exists() }?.delete() }
        removeFromDownloadedList(musicId)
        _downloadStates.value = _downloadStates.value.filterKeys { it != musicId }
    }

    suspend fun deleteAllDownloads() = withContext(Dispatchers.IO) {
        // Only files referenced by a record are deleted. Both lists and all states are then
        // cleared, and the two JSON files are rewritten as empty lists.
        _downloadedMusicList.value.forEach { music ->
            File(music.localMusicPath).takeIf { it.exists() }?.delete()
            music.localCoverPath?.let { path -> File(path).takeIf { it.exists() }?.delete() }
        }
        _downloadedMusicList.value = emptyList()
        _downloadedPlaylists.value = emptyList()
        _downloadStates.value = emptyMap()
        saveDownloadedList()
        saveDownloadedPlaylists()
        calculateTotalSize()
    }

    private fun updateDownloadState(musicId: Int, state: DownloadState) {
        // Adding a pair to the map replaces any earlier state for the same id; update keeps
        // concurrent downloads from overwriting each other's entries.
        _downloadStates.update { it + (musicId to state) }
    }

    // 多个下载可能同时完成：列表的读改写和 JSON 文件的写入逐个进行
    @Synchronized
    private fun addToDownloadedList(music: DownloadedMusic) {
        // Appends without checking for the id; downloadMusic's downloaded and downloading checks
        // are what guard against a second record.
        _downloadedMusicList.value = _downloadedMusicList.value + music
        saveDownloadedList()
        calculateTotalSize()
    }

    @Synchronized
    private fun removeFromDownloadedList(musicId: Int) {
        _downloadedMusicList.value = _downloadedMusicList.value.filter { it.musicId != musicId }
        saveDownloadedList()
        calculateTotalSize()
    }

    /**
     * Records whose audio file is gone are dropped, and the file is rewritten to match. For
     * example, 5 records with one missing file leave 4, which are saved back. For an empty file
     * Gson returns null and the filter call throws, so the list ends up empty.
     */
    private fun loadDownloadedList() {
        try {
            val file = getDownloadedListFile()
            if (file.exists()) {
                val json = file.readText()
                val type = DownloadedMusicListTypeToken().type
                val validList = gson.fromJson<List<DownloadedMusic>>(json, type).filter { File(it.localMusicPath).exists() }
                _downloadedMusicList.value = validList
                saveDownloadedList()
            }
        } catch (e: Exception) {
            _downloadedMusicList.value = emptyList()
        }
        // Runs on every path, so totalDownloadSize matches the list that was loaded, including an
        // empty one.
        calculateTotalSize()
    }

    @Synchronized
    private fun saveDownloadedList() {
        try {
            val file = getDownloadedListFile()
            val json = gson.toJson(_downloadedMusicList.value)
            // 先写临时文件再改名，进程中途被杀也不会留下写了一半的列表
            val tempFile = File(file.path + ".tmp")
            tempFile.writeText(json)
            tempFile.renameTo(file)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun calculateTotalSize() {
        // Uses the sizes stored in the records and does not measure the files again.
        _totalDownloadSize.value = _downloadedMusicList.value.sumOf { it.fileSize }
    }

    fun getDownloadedCount(): Int = _downloadedMusicList.value.size
    fun getTotalSize(): Long = _totalDownloadSize.value

    /**
     * 格式化文件大小，如 512 B、1.5 KB、3.2 MB、1.05 GB
     */
    fun formatFileSize(bytes: Long): String = when {
        // Values below 1024 are shown as whole bytes, including 0 and negative values.
        bytes < 1024 -> "$bytes B"
        // Locale.ROOT keeps a dot as the decimal separator on any device; 1536 bytes gives "1.5
        // KB".
        bytes < 1024 * 1024 -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
        // 3,355,443 bytes gives "3.2 MB"; from 1024³ bytes on, two decimals are used, so
        // 1,127,428,915 bytes gives "1.05 GB".
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024))
        else -> String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024))
    }

    fun getDownloadedMusic(musicId: Int): Music? {
        // Returns null for ids with no record. Otherwise it builds a Music whose cover and audio
        // arguments are the local paths, with an empty string when there is no local cover, and
        // fills the remaining slots with null or 0.
        return _downloadedMusicList.value.find { it.musicId == musicId }?.let { downloaded ->
            Music(
                downloaded.musicId,
                downloaded.title,
                downloaded.artist,
                null,
                null,
                downloaded.duration,
                downloaded.localCoverPath ?: "",
                downloaded.localMusicPath,
                0,
                null,
                null,
                null
            )
        }
    }

    // =========================================
    // 下载状态
    // =========================================
    data class DownloadState(
        val musicId: Int,
        val title: String = "",
        val isDownloading: Boolean = false,
        val progress: Int = 0,
        val isDownloaded: Boolean = false,
        val localMusicPath: String? = null,
        val localCoverPath: String? = null,
        val error: String? = null
    )

    // =========================================
    // 已下载音乐数据
    // =========================================
    data class DownloadedMusic(
        val musicId: Int,
        val title: String,
        val artist: String,
        val duration: Int,
        val cover: String,
        val localMusicPath: String,
        val localCoverPath: String?,
        val downloadedAt: Long,
        val fileSize: Long = 0,
        val playlistId: Int? = null
    )

    // =========================================
    // 已下载歌单数据
    // =========================================
    data class DownloadedPlaylist(
        val playlistId: Int,
        val name: String,
        val cover: String,
        val description: String = "",
        val musicIds: List<Int> = emptyList(),
        val downloadedAt: Long = System.currentTimeMillis()
    )
}
