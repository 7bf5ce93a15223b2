/*
 * Maps a list index to the content type that the given function returns for the recommendation
 * playlist at that position.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.RecommendationPlaylist

private class DailyRecRowItemContentType(
    private val contentType: (RecommendationPlaylist) -> Any?,
    private val items: List<RecommendationPlaylist>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
