/*
 * Looks up the recommendation playlist at an index and returns the key function's result, which
 * may be null.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.RecommendationPlaylist

private class DailyRecRowItemKey(
    private val key: (RecommendationPlaylist) -> Any?,
    private val items: List<RecommendationPlaylist>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
