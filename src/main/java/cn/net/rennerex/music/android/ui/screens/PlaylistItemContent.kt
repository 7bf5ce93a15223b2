package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import cn.net.rennerex.music.android.data.model.Playlist

class PlaylistItemContent(
    private val items: List<Playlist>,
    private val onNavigateToPlaylist: (Int) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0x6 describe scope and bits 0x30 describe index; when the caller left them unset
        // (0), the composer compares them here.
        if (changed and 0x6 == 0)
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        if (changed and 0x30 == 0)
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        // The body is skipped only when dirty and 0x93 equals 146 (128 + 16 + 2): no change is
        // reported and bit 1 is clear.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress())
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            val playlist = items[index]
            composer.startReplaceGroup(-505144144)
            sourceInformation(composer, "CN(playlist)*274@11678L37,272@11569L172:FavoritesScreen.kt#jt3x6z")
            sourceInformationMarkerStart(composer, -570480948, "CC(remember):FavoritesScreen.kt#9igjgp")
            // The click lambda is rebuilt only when the callback or the playlist instance changes,
            // so the card gets a stable onClick.
            val invalid = composer.changed(onNavigateToPlaylist) or composer.changedInstance(playlist)
            val remembered = composer.rememberedValue()
            val rememberedBlock =
                if (invalid || remembered === Composer.Companion.Empty) {
                    val value =
                        { ->
                            onNavigateToPlaylist(playlist.id)
                        }
                    composer.updateRememberedValue(value)
                    value
                } else remembered
            val onClick = rememberedBlock as () -> Unit
            sourceInformationMarkerEnd(composer)
            PlaylistFavoriteCard(
                playlist = playlist,
                onClick = onClick,
                composer,
                0, /*0b0000*/
            )
            // This must pair with startReplaceGroup before the early return.
            composer.endReplaceGroup()
            if (isTraceInProgress())
                traceEventEnd()
            return
        }
        // Reuses the row's previous output when nothing changed.
        composer.skipToGroupEnd()
    }
}
