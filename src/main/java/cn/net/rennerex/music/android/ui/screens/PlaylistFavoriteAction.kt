/*
 * Toggles a playlist's favorite status on the server, adding it when the local flag is false and
 * removing it otherwise. The local flag changes only if the call succeeds.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState
import cn.net.rennerex.music.android.data.api.ApiService

class PlaylistFavoriteAction(
    private val playlistId: Int,
    private val isPlaylistFavorited: MutableState<Boolean>,
    private val isCheckingFav: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        if (!isPlaylistFavorited.value) {
            val result = ApiService.addPlaylistFavorite(playlistId)
            if (result.isSuccess) isPlaylistFavorited.value = true
        } else {
            val result = ApiService.removePlaylistFavorite(playlistId)
            if (result.isSuccess) isPlaylistFavorited.value = false
        }
        // The checking flag is cleared whether the call succeeded or failed.
        isCheckingFav.value = false
    }
}
