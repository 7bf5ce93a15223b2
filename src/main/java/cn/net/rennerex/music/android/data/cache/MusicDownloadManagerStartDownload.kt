package cn.net.rennerex.music.android.data.cache

import cn.net.rennerex.music.android.data.model.Music
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startDownloadBody(
    music: Music,
    playlistId: Int?,
    onComplete: (() -> Unit)?,
    onError: ((String) -> Unit)?
) {
    val result = MusicDownloadManager.downloadMusic(music, playlistId)

    // Both callbacks run on the main thread; a failure with no message reports the default text.
    withContext(Dispatchers.Main) {
        if (result.isSuccess) {
            onComplete?.invoke()
        }
        result.onFailure { error ->
            onError?.invoke(error.message ?: "下载失败")
        }
    }
}
