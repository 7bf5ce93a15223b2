/*
 * Fetches the playlist's songs and writes no more than 15 of them into the given Compose state.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState
import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist

internal suspend fun loadDataPersonal(playlist: RecommendationPlaylist, state: MutableState<List<Music>>) {
    val result = HomeDataManager.getPlaylistSongs(playlist.id)
    // On failure nothing is written; a playlist of 8 songs yields all 8, and an empty one yields
    // an empty list.
    if (result.isSuccess) {
        state.value = result.getOrThrow().take(15)
    }
}
