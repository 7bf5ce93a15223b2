/*
 * Loads the songs of the held personal playlist, puts them into the shared MusicPlayer, and only
 * then navigates to the player.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist
import cn.net.rennerex.music.android.player.MusicPlayer

internal suspend fun playPersonalPlaylist(
    personalPlaylist: MutableState<RecommendationPlaylist?>,
    onNavigateToPlayer: () -> Unit
) {
    // With no playlist held yet, nothing is loaded.
    val playlist = personalPlaylist.value ?: return
    val result = HomeDataManager.getPlaylistSongs(playlist.id)
    // A failed load or an empty song list skips both the player update and navigation.
    if (result.isSuccess) {
        val songs = result.getOrThrow()
        if (songs.isNotEmpty()) {
            MusicPlayer.getInstance().setPlaylist(songs)
            onNavigateToPlayer()
        }
    }
}
