/*
 * Refetches the playlist's songs and replaces the Compose state with at most 15 of them.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState
import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist

internal suspend fun refreshPersonal(playlist: RecommendationPlaylist, state: MutableState<List<Music>>) {
    val result = HomeDataManager.getPlaylistSongs(playlist.id)
    // If the result is a failure, nothing is written, and the list shown stays as it was.
    if (result.isSuccess) {
        state.value = result.getOrThrow().take(15)
    }
}
