package cn.net.rennerex.music.android.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Per-item content of the album list in [AlbumSelectorBar].
 *
 * The composable body runs in an extension-scope context (`LazyItemScope.()`), so this class
 * uses `operator fun invoke(...)` with a scope receiver of type [LazyItemScope].
 */
class AlbumItemContent(
    private val items: List<Album>,
    private val selectedAlbum: Album?,
    private val onAlbumSelect: (Album) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val album = items[index]
        // Albums are matched by id, not by equality, so an album reloaded with the same id still
        // shows as selected. A null selection selects nothing.
        val isSelected = selectedAlbum?.id == album.id
        AlbumSelectorItem(
            album,
            album.name,
            album.imageCount,
            isSelected,
            { onAlbumSelect(album) },
        )
    }
}
