/*
 * Renders one row of a lazy hot-artist list, casting the element at the given index to HotArtist.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.net.rennerex.music.android.data.model.HotArtist

internal class HotArtistItemContent(
    private val items: List<Any?>,
    private val onArtistClick: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val artist = items[i] as HotArtist
        // Rank is one-based from the list position, so index 0 shows rank 1; a click reports the
        // artist's name.
        HotArtistRankItem(rank = i + 1, artist = artist) {
            onArtistClick(artist.name)
        }
    }
}
