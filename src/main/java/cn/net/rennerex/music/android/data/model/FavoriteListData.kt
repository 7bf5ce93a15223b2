/*
 * Pairs one list of favorite items with its pagination details.
 */
package cn.net.rennerex.music.android.data.model

data class FavoriteListData(
    val list: List<FavoriteItem>,
    val pagination: Pagination
)
