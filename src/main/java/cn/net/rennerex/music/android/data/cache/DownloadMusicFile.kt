package cn.net.rennerex.music.android.data.cache

import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.download.MusicDownloadNotificationService
import cn.net.rennerex.music.android.data.model.Music
import java.io.File
import java.io.FileOutputStream
import okhttp3.Request

/**
 * 下载音乐文件
 */
suspend fun MusicDownloadManager.downloadMusicFile(music: Music): Result<String> {
    return try {
        val audioUrl = ApiService.getFullUrl(music.url)
        // The name depends only on the id, so downloading the same track again overwrites the same
        // file.
        val fileName = "${music.id}.mp3"
        val file = File(musicDir, fileName)
        
        val request = Request.Builder()
            .url(audioUrl)
            .get()
            .build()
        
        val response = httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            return Result.failure(Exception("下载失败: ${response.code}"))
        }
        
        val body = response.body ?: return Result.failure(Exception("响应为空"))
        // contentLength() is -1 when the server sends no length. In that case progress stays at 0
        // until the download completes.
        val totalBytes = body.contentLength()
        
        body.byteStream().use { input ->
            FileOutputStream(file).use { output ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                var totalBytesRead = 0L
                var lastProgress = 0
                // Starting at -1 makes the first notification fire once progress reaches 4. After
                // that it fires every 5 or more points, and always at 100.
                var lastNotificationProgress = -1
                
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead
                    
                    if (totalBytes > 0) {
                        // Multiplying before dividing keeps integer precision, e.g. 3,000,000 of
                        // 12,000,000 bytes gives 25.
                        val currentProgress = (totalBytesRead * 100 / totalBytes).toInt()
                        // State updates happen only when the whole percent changes, so there are
                        // at most about 100 per download.
                        if (currentProgress != lastProgress) {
                            lastProgress = currentProgress
                            // 更新下载进度
                            val currentState = _downloadStates.value[music.id]
                            // copy keeps the other fields, such as isDownloading and title. A new
                            // state is built only if none exists.
                            val newState = currentState?.copy(progress = currentProgress)
                                ?: MusicDownloadManager.DownloadState(music.id, music.title, isDownloading = true, progress = currentProgress)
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
        
        Result.success(file.absolutePath)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
