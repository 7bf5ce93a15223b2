/*
 * Renders one playlist row of a lazy list by index, wiring a click that navigates using the
 * playlist id.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.net.rennerex.music.android.data.model.Playlist

class PlaylistItemContent(
    private val items: List<Playlist>,
    private val onNavigateToPlaylist: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val playlist = items[index]
        // Keyed on both the callback and the playlist, so recompositions reuse one lambda and
        // PlaylistFavoriteCard does not get a new onClick each time.
        val onClick = remember(onNavigateToPlaylist, playlist) {
            {
                onNavigateToPlaylist(playlist.id)
            }
        }
        PlaylistFavoriteCard(
            playlist = playlist,
            onClick = onClick,
        )
    }
}
