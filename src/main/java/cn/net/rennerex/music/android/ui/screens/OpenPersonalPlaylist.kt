/*
 * Callable object that opens the held personal playlist's detail by its id, and does nothing while
 * no playlist is set.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.model.RecommendationPlaylist

internal class OpenPersonalPlaylist(
    private val personalPlaylist: MutableState<RecommendationPlaylist?>,
    private val onNavigateToPlaylist: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The state is read at click time, so a playlist that arrives after this object was built
        // is still used.
        val playlist = personalPlaylist.value
        if (playlist != null) {
            onNavigateToPlaylist(playlist.id)
        }
    }
}
