/*
 * Fetches the songs of the given playlist and puts at most the first 15 into the Compose state.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState
import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist

/**
 * 加载每日推荐
 */
internal suspend fun loadDataDaily(playlist: RecommendationPlaylist, state: MutableState<List<Music>>) {
    val result = HomeDataManager.getPlaylistSongs(playlist.id)
    // A failed fetch leaves the state's previous list in place, and the isSuccess check means
    // getOrThrow cannot throw.
    if (result.isSuccess) {
        state.value = result.getOrThrow().take(15)
    }
}
