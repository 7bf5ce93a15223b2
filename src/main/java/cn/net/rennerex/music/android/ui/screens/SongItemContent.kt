/*
 * Renders one favorite song row by index, passing remembered play and remove callbacks to
 * FavoriteRow.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.net.rennerex.music.android.data.model.FavoriteItem

class SongItemContent(
    private val items: List<FavoriteItem>,
    private val favorites: List<FavoriteItem>,
    private val isReadOnly: Boolean,
    private val onPlay: (FavoriteItem) -> Unit,
    private val onRemove: (FavoriteItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // isLast is measured against favorites, not items: with three favorites only index 2
        // counts as last, whatever the size of items.
        val isLast = index == favorites.lastIndex
        // Each lambda is remembered per item and callback, so the row keeps stable callbacks
        // across recompositions.
        val onClick = remember(onPlay, item) {
            {
                onPlay(item)
            }
        }
        val onRemoveClick = remember(onRemove, item) {
            {
                onRemove(item)
            }
        }
        FavoriteRow(
            item = item,
            isLast = isLast,
            isReadOnly = isReadOnly,
            onClick = onClick,
            onRemove = onRemoveClick,
        )
    }
}
