package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Item content for one search-history row. It reads items[index], so index must be within the
 * list.
 */
class SearchHistoryItemSlot(private val items: List<String>, private val onItemClick: (String) -> Unit, private val onRemoveItem: (String) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // Compute the scope's change state only when the caller left it unknown: 4 means changed,
        // 2 means unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Same for index: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked bits equal 146. Any reported change to scope or
        // index forces a rerun.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val keyword = this.items[index]
            composer.startReplaceGroup(-1806275701)
            sourceInformation(composer, "CN(keyword)*1261@47346L24,1262@47403L25,1259@47258L188:SearchScreen.kt#jt3x6z")
            sourceInformationMarkerStart(composer, -1997926956, "CC(remember):SearchScreen.kt#9igjgp")
            val finalOnItemClick = this.onItemClick
            val clickChanged = composer.changed(finalOnItemClick) or composer.changed(keyword)
            // Remembered values are matched by position, so the click block must stay before the
            // remove block and neither may become conditional.
            var onClick = composer.rememberedValue()
            // Composer.Empty marks the first composition. After that, the action is rebuilt only
            // when the handler or keyword changes, so the same instance is passed on otherwise.
            if (clickChanged || onClick === Composer.Empty) {
                onClick = SearchHistoryClickAction(finalOnItemClick, keyword)
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val clickAction = onClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1997925131, "CC(remember):SearchScreen.kt#9igjgp")
            val finalOnRemoveItem = this.onRemoveItem
            val removeChanged = composer.changed(finalOnRemoveItem) or composer.changed(keyword)
            // This is the second remembered slot, with the same rule as above.
            var onRemove = composer.rememberedValue()
            if (removeChanged || onRemove === Composer.Empty) {
                onRemove = SearchHistoryRemoveAction(finalOnRemoveItem, keyword)
                composer.updateRememberedValue(onRemove)
            }
            @Suppress("UNCHECKED_CAST")
            val removeAction = onRemove as () -> Unit
            sourceInformationMarkerEnd(composer)
            SearchHistoryItem(keyword, clickAction, removeAction, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
