/*
 * Takes the home data's daily playlist, fetches its songs and keeps at most ten in the Compose
 * state as a preview.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState
import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.model.HomeData
import cn.net.rennerex.music.android.data.model.Music

/**
 * 加载每日推荐歌单预览
 */
internal suspend fun loadDailyPreview(data: HomeData, dailyPreviewSongs: MutableState<List<Music>>) {
    // A null daily_playlist returns early, before any fetch, and leaves the state untouched.
    val previewResult = HomeDataManager.getPlaylistSongs(data.daily_playlist?.id ?: return)
    // A failed fetch is ignored; a list shorter than ten is kept whole.
    previewResult.onSuccess { songs ->
        dailyPreviewSongs.value = songs.take(10)
    }
}
