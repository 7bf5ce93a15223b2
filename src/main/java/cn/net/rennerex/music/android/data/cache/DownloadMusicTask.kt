package cn.net.rennerex.music.android.data.cache

import cn.net.rennerex.music.android.data.download.MusicDownloadNotificationService
import cn.net.rennerex.music.android.data.model.Music
import java.io.File

/**
 * 下载单首音乐
 */
suspend fun MusicDownloadManager.downloadMusic(
    music: Music,
    playlistId: Int? = null
): Result<Unit> {
    // 检查是否已下载
    if (isMusicDownloaded(music.id)) {
        // Returns success without touching state or notifications, so a repeat call on a
        // downloaded track does nothing.
        return Result.success(Unit)
    }
    
    // 检查是否已在下载中
    val existingState = _downloadStates.value[music.id]
    // A second call for a track already in progress fails with this error instead of starting
    // another download into the same file.
    if (existingState?.isDownloading == true) {
        return Result.failure(Exception("正在下载中"))
    }
    
    // 更新状态为下载中
    updateDownloadState(
        music.id,
        MusicDownloadManager.DownloadState(
            musicId = music.id,
            title = music.title,
            isDownloading = true,
            progress = 0,
            isCompleted = false
        )
    )
    
    // 显示下载进度通知（初始状态）
    MusicDownloadNotificationService.showProgressNotification(context, music.id, music.title, 0)
    
    return try {
        // 下载音频文件
        val audioResult = downloadMusicFile(music)
        
        // downloadMusicFile catches its own errors and reports them as a failed Result, so network
        // and file errors are handled here rather than in the catch below.
        if (audioResult.isFailure) {
            updateDownloadState(
                music.id,
                MusicDownloadManager.DownloadState(
                    musicId = music.id,
                    title = music.title,
                    isDownloading = false,
                    progress = 0,
                    isCompleted = false,
                    errorMessage = audioResult.exceptionOrNull()?.message ?: "下载失败"
                )
            )
            
            // 显示失败通知
            MusicDownloadNotificationService.showFailedNotification(
                context,
                music.title,
                audioResult.exceptionOrNull()?.message ?: "下载失败"
            )
            
            return Result.failure(audioResult.exceptionOrNull() ?: Exception("下载失败"))
        }
        
        val audioPath = audioResult.getOrThrow()
        
        // 下载封面
        val coverResult = downloadCoverFile(music)
        // A failed cover download does not fail the track. coverPath is then null and the download
        // still counts as complete.
        val coverPath = coverResult.getOrNull()
        
        // 更新下载完成状态
        updateDownloadState(
            music.id,
            MusicDownloadManager.DownloadState(
                musicId = music.id,
                title = music.title,
                isDownloading = false,
                progress = 100,
                isCompleted = true,
                localPath = audioPath,
                coverPath = coverPath
            )
        )
        
        // 保存到下载列表
        val fileSize = File(audioPath).length()
        // fileSize is read from the written file on disk, not from the HTTP Content-Length.
        addToDownloadedList(
            MusicDownloadManager.DownloadedMusic(
                musicId = music.id,
                title = music.title,
                artist = music.artist,
                duration = music.duration,
                cover = music.cover,
                localPath = audioPath,
                coverPath = coverPath,
                downloadTime = System.currentTimeMillis(),
                fileSize = fileSize,
                playlistId = playlistId
            )
        )
        
        // 显示下载完成通知
        MusicDownloadNotificationService.showCompleteNotification(context, music.title)
        
        Result.success(Unit)
    } catch (e: Exception) {
        // This catches errors from the cover download, state updates and addToDownloadedList. The
        // track is then marked failed even though the audio file was already written.
        updateDownloadState(
            music.id,
            MusicDownloadManager.DownloadState(
                musicId = music.id,
                title = music.title,
                isDownloading = false,
                progress = 0,
                isCompleted = false,
                errorMessage = e.message ?: "下载失败"
            )
        )
        
        // 显示失败通知
        MusicDownloadNotificationService.showFailedNotification(
            context,
            music.title,
            e.message ?: "下载失败"
        )
        
        Result.failure(e)
    }
}
