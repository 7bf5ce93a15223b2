/*
 * Lazy-list item content that shows the search item at the given index and sends its click to the
 * playlist callback.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.net.rennerex.music.android.data.model.SearchItem

internal class SearchResultItemContent(
    private val items: List<SearchItem>,
    private val onNavigateToPlaylist: (SearchItem) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on both the callback and the item, so recomposition keeps the same click lambda
        // until either one changes.
        val onClick = remember(onNavigateToPlaylist, item) { { onNavigateToPlaylist(item) } }
        SearchPlaylistItem(item = item, onClick = onClick)
    }
}
