/*
 * Draws the grid cell at an index as a PlaylistGridItem whose click passes that playlist's id to
 * the navigation callback.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.net.rennerex.music.android.data.model.Playlist

class PlaylistGridItemContent(
    private val items: List<Any?>,
    private val onNavigateToPlaylist: (Int) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An element that is not a Playlist, null included, makes this cast throw.
        val playlist = items[index] as Playlist
        PlaylistGridItem(
            playlist = playlist,
            onClick = remember(onNavigateToPlaylist, playlist) { { onNavigateToPlaylist(playlist.id) } },
        )
    }
}
