package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState
import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist
import cn.net.rennerex.music.android.player.MusicPlayer

/**
 * 播放个人推荐歌单
 */
private suspend fun playPersonalPlaylist(
    personalPlaylist: MutableState<RecommendationPlaylist?>,
    onNavigateToPlayer: () -> Unit
) {
    // With no playlist selected, nothing is fetched and the player screen is not opened.
    val playlist = personalPlaylist.value ?: return
    
    val songsResult = HomeDataManager.getPlaylistSongs(playlist.id)
    // On a failed fetch or an empty song list, the current queue and screen stay unchanged.
    songsResult.onSuccess { songs ->
        if (songs.isNotEmpty()) {
            MusicPlayer.instance.setPlaylist(songs)
            onNavigateToPlayer()
        }
    }
}
