/*
 * Makes one fetch of the playlist's songs and stores at most 15 in the state, with no retry loop.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState
import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist

internal suspend fun loadDataPersonalRetry(playlist: RecommendationPlaylist, state: MutableState<List<Music>>) {
    val result = HomeDataManager.getPlaylistSongs(playlist.id)
    // If the fetch fails, the state keeps its old value; getOrThrow is only reached after
    // isSuccess.
    if (result.isSuccess) {
        state.value = result.getOrThrow().take(15)
    }
}
