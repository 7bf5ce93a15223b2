package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import cn.net.rennerex.music.android.data.model.SearchItem

/**
 * Item content for one album search result. Tapping it navigates using the album's id.
 */
class SearchResultsAlbumItem(private val items: List<SearchItem>, private val onNavigateToAlbum: (Int) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // Scope change state: 4 means changed, 2 means unchanged. It is filled in only when the
        // caller left it unknown.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Index change state: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // A rerun happens unless the masked bits equal 146.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val item = this.items[index]
            composer.startReplaceGroup(381491524)
            sourceInformation(composer, "CN(item)*708@27828L30,706@27724L164:SearchScreen.kt#jt3x6z")
            sourceInformationMarkerStart(composer, 982140697, "CC(remember):SearchScreen.kt#9igjgp")
            val finalOnNavigateToAlbum = this.onNavigateToAlbum
            // Index is not a key here because the action captures only the handler and the item.
            val invalid = composer.changed(finalOnNavigateToAlbum) or composer.changed(item)
            var onClick = composer.rememberedValue()
            // The action is built on the first composition and rebuilt only when its handler or
            // item changes.
            if (invalid || onClick === Composer.Empty) {
                onClick = SearchResultsAlbumAction(finalOnNavigateToAlbum, item)
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val clickAction = onClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            SearchAlbumItem(item, clickAction, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
