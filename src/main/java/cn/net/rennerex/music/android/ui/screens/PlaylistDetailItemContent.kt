/*
 * Renders one lazy-list row as a callable composable object: the row shows the track at the index
 * from items, is marked playing when the shared player state names that track's id as current and
 * playing, and on tap hands musics and the same index to the player singleton, then navigates.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.player.PlayerState
import cn.net.rennerex.music.android.ui.components.MusicListItem

internal class PlaylistDetailItemContent(
    private val items: List<Music>,
    private val musics: List<Music>,
    private val onNavigateToPlayer: () -> Unit,
    private val isPersonalRec: Boolean,
    private val playerState: State<PlayerState>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val music = items[index]
        // Keyed on musics, index and the callback, so the lambda is rebuilt only when one of them
        // changes.
        val onClick = remember(musics, index, onNavigateToPlayer) {
            {
                MusicPlayer.getInstance().setPlaylist(musics, index)
                onNavigateToPlayer()
            }
        }
        // Reading playerState.value here recomposes the row on player changes; a paused current
        // track gives false.
        MusicListItem(
            music = music, index = index, onClick = onClick,
            isPlaying = playerState.value.let { it.currentMusic?.id == music.id && (it.isPlaying) },
            showOrder = isPersonalRec
        )
        // Divider between rows only, not after the last one
        if (index < musics.size - 1) {
            HorizontalDivider(modifier = Modifier.padding(horizontal = 52.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.08f))
        }
    }
}
