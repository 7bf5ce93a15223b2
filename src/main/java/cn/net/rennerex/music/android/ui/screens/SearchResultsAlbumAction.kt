/*
 * Click handler that passes the captured search item's id to the album navigation callback.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.SearchItem

internal class SearchResultsAlbumAction(private val onNavigateToAlbum: (Int) -> Unit, private val item: SearchItem) : () -> Unit {
    override fun invoke() {
        onNavigateToAlbum(item.id)
    }
}
