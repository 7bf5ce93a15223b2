package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.net.rennerex.music.android.data.model.SearchItem

/**
 * Item content for one album search result. Tapping it navigates using the album's id.
 */
class SearchResultsAlbumItem(private val items: List<SearchItem>, private val onNavigateToAlbum: (Int) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Index is not a key here because the action captures only the handler and the item.
        // The action is built on the first composition and rebuilt only when its handler or
        // item changes.
        val clickAction = remember(onNavigateToAlbum, item) {
            SearchResultsAlbumAction(onNavigateToAlbum, item)
        }
        SearchAlbumItem(item, clickAction)
    }

}
