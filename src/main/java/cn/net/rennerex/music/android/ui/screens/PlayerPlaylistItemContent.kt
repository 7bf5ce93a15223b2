/*
 * Draws one playlist-sheet row for the Music at the given index, with player data read through
 * playerScreenState over the held State. Tapping a row gives the player that state's playlist with
 * the tapped index and hides the sheet, so the index must line up between items and that playlist.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.player.PlayerState
import cn.net.rennerex.music.android.ui.components.MusicListItem

class PlayerPlaylistItemContent(
    private val items: List<Music>,
    private val playerState: State<PlayerState>,
    private val showPlaylist: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        // Highlighted only on a track-id match while the state also reports playback.
        MusicListItem(
            music = song,
            index = index,
            onClick = {
                val player = MusicPlayer.getInstance()
                player.setPlaylist(playerScreenState(playerState).playlist, index)
                setShowPlaylist(showPlaylist, false)
            },
            isPlaying = playerScreenState(playerState).currentMusic?.id == song.id && playerScreenState(playerState).isPlaying,
        )
        // Counted against the state's playlist size: with 3 songs, indexes 0 and 1 get a divider,
        // 2 does not.
        if (index < playerScreenState(playerState).playlist.size - 1) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }
    }
}
