package cn.net.rennerex.music.android.data.cache

import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.Music
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** 下载封面文件 */
internal suspend fun MusicDownloadManager.downloadCoverFile(music: Music): Result<String?> = withContext(Dispatchers.IO) {
    // Every failure, exceptions included, returns success(null), so a missing cover never fails
    // the caller.
    try {
        val coverUrl = music.cover
        if (coverUrl.isNullOrEmpty()) Result.success(null)
        else {
            val fullUrl = ApiService.getFullUrl(coverUrl)
            // The file is named by music id, so downloading the same track again overwrites its
            // cover.
            val coverFile = File(getCoverDir(), "${music.id}.jpg")

            val request = Request.Builder().url(fullUrl).get().build()
            val response = httpClient.newCall(request).execute()

            // A non-2xx response gives null, like a missing URL.
            if (!response.isSuccessful) Result.success(null)
            else {
                response.body?.let { body ->
                    body.byteStream().use { inputStream ->
                        FileOutputStream(coverFile).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                }
                Result.success(coverFile.absolutePath)
            }
        }
    } catch (e: Exception) {
        Result.success(null)
    }
}
