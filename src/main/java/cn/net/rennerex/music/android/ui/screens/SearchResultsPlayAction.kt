/*
 * Click handler that launches the playback coroutine in the given scope and returns at once,
 * without waiting for the lookup.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.SearchItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchResultsPlayAction(private val coroutineScope: CoroutineScope, private val item: SearchItem, private val onNavigateToPlayer: () -> Unit, private val musicList: List<SearchItem>, private val index: Int) : () -> Unit {
    override fun invoke() {
        // Each click starts its own coroutine, so repeated taps run separate lookups.
        coroutineScope.launch(block = SearchResultsPlayCoroutine(item, onNavigateToPlayer, musicList, index))
    }
}
