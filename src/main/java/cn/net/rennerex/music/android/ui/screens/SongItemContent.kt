package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import cn.net.rennerex.music.android.data.model.FavoriteItem

class SongItemContent(
    private val items: List<FavoriteItem>,
    private val favorites: List<FavoriteItem>,
    private val isReadOnly: Boolean,
    private val onPlay: (FavoriteItem) -> Unit,
    private val onRemove: (FavoriteItem) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 0x6 == 0)
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        if (changed and 0x30 == 0)
            // Bits 0x6 track scope and bits 0x30 track index; they are compared only when the
            // caller left them unset.
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        // The body is skipped only when dirty and 0x93 equals 146, meaning nothing changed and bit
        // 1 is clear.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress())
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            val item = items[index]
            composer.startReplaceGroup(-1770733624)
            sourceInformation(composer, "CN(index,item)*226@9695L16,227@9752L18,222@9484L312:FavoritesScreen.kt#jt3x6z")
            // This is measured against favorites, not items, so it is true only at
            // favorites.lastIndex.
            val isLast = index == favorites.lastIndex
            sourceInformationMarkerStart(composer, -1581134637, "CC(remember):FavoritesScreen.kt#9igjgp")
            // Remembered slots are read in call order, so the play slot must stay before the
            // remove slot on every composition.
            val invalid = composer.changed(onPlay) or composer.changed(item)
            val remembered = composer.rememberedValue()
            val rememberedBlock =
                if (invalid || remembered === Composer.Companion.Empty) {
                    val value =
                        { ->
                            onPlay(item)
                        }
                    composer.updateRememberedValue(value)
                    value
                } else remembered
            val onClick = rememberedBlock as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1581132811, "CC(remember):FavoritesScreen.kt#9igjgp")
            // This is rebuilt only when onRemove or the item changes, independently of the play
            // lambda.
            val removeInvalid = (composer.changed(onRemove) or composer.changed(item))
            val removeRemembered = composer.rememberedValue()
            val removeBlock =
                if (removeInvalid || removeRemembered === Composer.Companion.Empty) {
                    val removeValue =
                        { ->
                            onRemove(item)
                        }
                    composer.updateRememberedValue(removeValue)
                    removeValue
                } else removeRemembered
            val onRemoveClick = removeBlock as () -> Unit
            sourceInformationMarkerEnd(composer)
            FavoriteRow(
                item = item,
                isLast = isLast,
                isReadOnly = isReadOnly,
                onClick = onClick,
                onRemove = onRemoveClick,
                composer,
                0, /*0b0000*/
            )
            // This closes the group opened by startReplaceGroup before returning.
            composer.endReplaceGroup()
            if (isTraceInProgress())
                traceEventEnd()
            return
        }
        composer.skipToGroupEnd()
    }
}
