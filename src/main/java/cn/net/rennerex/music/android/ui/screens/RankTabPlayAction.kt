/*
 * Click action that starts MusicPlayer playback of the rank list at a fixed index, then opens the
 * player screen.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.player.MusicPlayer

internal class RankTabPlayAction(
    private val index: Int,
    private val onNavigateToPlayer: () -> Unit,
    private val rankList: MutableState<List<Music>>,
) : () -> Unit {
    override fun invoke() {
        // Reads rankList at click time, not at construction.
        MusicPlayer.getInstance().setPlaylist(rankList.value, index)
        onNavigateToPlayer()
    }
}
