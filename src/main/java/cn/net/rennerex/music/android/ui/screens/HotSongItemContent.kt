/*
 * Renders one hot-song row, casting the element at the given index to Music.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.net.rennerex.music.android.data.model.Music

internal class HotSongItemContent(
    private val items: List<Any?>,
    private val onSongClick: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val music = items[i] as Music
        // Rank is one-based but a click reports the raw index, so index 2 shows rank 3 and sends
        // 2.
        HotSongRankItem(rank = i + 1, music = music) {
            onSongClick(i)
        }
    }
}
