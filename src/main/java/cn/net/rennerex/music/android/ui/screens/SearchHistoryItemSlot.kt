package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Item content for one search-history row. It reads items[index], so index must be within the
 * list.
 */
class SearchHistoryItemSlot(private val items: List<String>, private val onItemClick: (String) -> Unit, private val onRemoveItem: (String) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            val keyword = this.items[index]
            val finalOnItemClick = this.onItemClick
            // Remembered values are matched by position, so the click block must stay before the
            // remove block and neither may become conditional.
            // After the first composition, the action is rebuilt only when the handler or keyword
            // changes, so the same instance is passed on otherwise.
            val clickAction = remember(finalOnItemClick, keyword) {
                SearchHistoryItemClick(finalOnItemClick, keyword)
            }
            val finalOnRemoveItem = this.onRemoveItem
            // This is the second remembered slot, with the same rule as above.
            val removeAction = remember(finalOnRemoveItem, keyword) {
                SearchHistoryItemRemove(finalOnRemoveItem, keyword)
            }
            SearchHistoryItem(keyword, clickAction, removeAction)
    }
}
