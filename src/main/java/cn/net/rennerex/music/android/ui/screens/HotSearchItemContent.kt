/*
 * Renders one hot-search row by casting the element at the given index to the HotSearchItem data
 * model and handing its fields to the HotSearchItem composable.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.net.rennerex.music.android.data.model.HotSearchItem as HotSearchItemData

internal class HotSearchItemContent(
    private val items: List<Any?>,
    private val onItemClick: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i] as HotSearchItemData
        // Rank comes from the item itself rather than its list position, and a click reports the
        // keyword.
        HotSearchItem(
            rank = item.rank,
            keyword = item.keyword,
            trend = item.trend,
            searchCount = item.search_count,
            userCount = item.user_count,
            lastSearchTime = item.last_search_time,
            onClick = {
                onItemClick(item.keyword)
            },
        )
    }
}
