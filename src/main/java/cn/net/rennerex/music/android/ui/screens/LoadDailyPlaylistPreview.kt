/*
 * Fetches the songs of the given playlist and writes up to the first ten into a Compose state, for
 * the daily preview.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState
import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist

/**
 * 加载每日推荐歌单预览
 */
internal suspend fun loadDailyPlaylistPreview(
    playlist: RecommendationPlaylist,
    dailyPreviewSongs: MutableState<List<Music>>
) {
    // Only the playlist id is used to look up the songs.
    val result = HomeDataManager.getPlaylistSongs(playlist.id)
    // On failure nothing is written, so the state keeps its previous list; 25 songs become 10,
    // while 6 stay 6.
    result.onSuccess { songs ->
        dailyPreviewSongs.value = songs.take(10)
    }
}
