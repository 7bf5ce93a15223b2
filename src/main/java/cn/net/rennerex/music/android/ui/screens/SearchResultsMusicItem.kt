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

import kotlinx.coroutines.CoroutineScope

/**
 * Item content for one music search result. The click is wired to play it.
 */
class SearchResultsMusicItem(private val items: List<SearchItem>, private val coroutineScope: CoroutineScope, private val onNavigateToPlayer: () -> Unit, private val musicList: List<SearchItem>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // Scope change state: 4 means changed, 2 means unchanged. It is computed only if unknown.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Index change state: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipped only when the masked bits equal 146, meaning neither scope nor index reported a
        // change.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val item = this.items[index]
            composer.startReplaceGroup(-495501491)
            sourceInformation(composer, "CN(index,item)*650@24506L1964,648@24402L2098:SearchScreen.kt#jt3x6z")
            sourceInformationMarkerStart(composer, 1230945264, "CC(remember):SearchScreen.kt#9igjgp")
            val finalOnNavigateToPlayer = this.onNavigateToPlayer
            val finalMusicList = this.musicList
            // The index is only compared when its change state is not already known
            val indexChanged = ((((dirty and 0x70) xor 0x30) > 32 && composer.changed(index)) || (dirty and 0x30) == 32)
            // The play action captures all five inputs, so a change to any of them must rebuild
            // it. Otherwise a stale index or list would be played.
            val invalid = composer.changedInstance(this.coroutineScope) or composer.changed(item) or
                    composer.changed(finalOnNavigateToPlayer) or composer.changedInstance(finalMusicList) or indexChanged
            var onClick = composer.rememberedValue()
            // Composer.Empty means no value has been remembered yet at this slot.
            if (invalid || onClick === Composer.Empty) {
                onClick = SearchResultsPlayAction(this.coroutineScope, item, finalOnNavigateToPlayer, finalMusicList, index)
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val clickAction = onClick as () -> Unit
            sourceInformationMarkerEnd(composer)
            SearchMusicItem(item, clickAction, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
