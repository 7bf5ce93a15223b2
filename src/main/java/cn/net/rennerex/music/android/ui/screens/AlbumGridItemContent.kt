/*
 * Draws the grid cell at an index as an AlbumGridItem whose click passes that album's id to the
 * navigation callback.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.net.rennerex.music.android.data.model.Album

class AlbumGridItemContent(
    private val items: List<Any?>,
    private val onNavigateToAlbum: (Int) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An element that is not an Album, null included, makes this cast throw.
        val album = items[index] as Album
        AlbumGridItem(
            album = album,
            onClick = remember(onNavigateToAlbum, album) { { onNavigateToAlbum(album.id) } },
        )
    }
}
