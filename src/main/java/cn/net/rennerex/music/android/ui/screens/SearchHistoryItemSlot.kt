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
        val keyword = items[index]
        // Remembered values are matched by position, so the click block must stay before the
        // remove block and neither may become conditional.
        // After the first composition, the action is rebuilt only when the handler or keyword
        // changes, so the same instance is passed on otherwise.
        val clickAction = remember(onItemClick, keyword) {
            SearchHistoryItemClick(onItemClick, keyword)
        }
        // This is the second remembered slot, with the same rule as above.
        val removeAction = remember(onRemoveItem, keyword) {
            SearchHistoryItemRemove(onRemoveItem, keyword)
        }
        SearchHistoryItem(keyword, clickAction, removeAction)
    }
}
