/*
 * Renders one music row in a lazy list and wires its click to start playback. The row's item comes
 * from items, while musicList and the row index are passed on as the fallback playlist and its
 * start position.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.net.rennerex.music.android.data.model.SearchItem

import kotlinx.coroutines.CoroutineScope

class SearchResultsMusicItem(private val items: List<SearchItem>, private val coroutineScope: CoroutineScope, private val onNavigateToPlayer: () -> Unit, private val musicList: List<SearchItem>) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Index is a key because the action stores it as the playlist start position, so a row
        // that moves to another index gets a new action.
        val clickAction = remember(coroutineScope, item, onNavigateToPlayer, musicList, index) {
            SearchResultsPlayAction(coroutineScope, item, onNavigateToPlayer, musicList, index)
        }
        SearchMusicItem(item, clickAction)
    }

}
