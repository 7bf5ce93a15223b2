/*
 * Renders a rank-list row whose play action is remembered per index. The row shows as playing only
 * when the player's current song has this row's id and playback is running.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.player.PlayerState
import cn.net.rennerex.music.android.ui.components.MusicListItem

// One row of the rank list: the song item, followed by a divider unless it is the last row.
@Composable
internal fun LazyItemScope.RankTabItemContent(
    items: List<Music>,
    index: Int,
    onNavigateToPlayer: () -> Unit,
    rankList: MutableState<List<Music>>,
    playerState: State<PlayerState>
) {
    val music = items[index]
    // The action is rebuilt only when the index or the navigation callback changes; rankList is
    // not a key, so a different state object passed later is not picked up.
    remember(index, onNavigateToPlayer) {
        RankTabPlayAction(index, onNavigateToPlayer, rankList)
    }.let { onClick ->
        MusicListItem(
            music = music,
            index = index,
            onClick = onClick,
            isPlaying = playerState.value.currentMusic?.id == music.id &&
                playerState.value.isPlaying
        )
    }
    // The last-row test uses rankList rather than items, so with 5 songs in rankList only indexes
    // 0 to 3 get a divider.
    if (index < rankList.value.size - 1) {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)
        )
    }
}
