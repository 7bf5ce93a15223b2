/*
 * Draws one row of a lazy song list: the song at the given index, a play action and a divider. Row
 * data comes from items, while the play action and the divider check use musics.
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
import cn.net.rennerex.music.android.player.PlayerState
import cn.net.rennerex.music.android.ui.components.MusicListItem

class AlbumItemContent(
    private val items: List<Music>,
    private val musics: List<Music>,
    private val onNavigateToPlayer: () -> Unit,
    private val playerState: State<PlayerState>
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val music = items[index]
        // Cached per row; rebuilt when the list, the index or the callback changes.
        val playAction = remember(musics, index, onNavigateToPlayer) { AlbumPlayAction(musics, index, onNavigateToPlayer) }

        MusicListItem(
            music = music,
            index = index,
            onClick = playAction,
            isPlaying = playerState.value.currentMusic?.id == music.id && playerState.value.isPlaying
        )
        // The divider is skipped after the last song, so with three songs only rows 0 and 1 get
        // one.
        if (index < musics.size - 1) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.08f)
            )
        }
    }
}
