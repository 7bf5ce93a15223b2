/*
 * Click handler bound to one recommendation playlist that passes that playlist's id to the
 * navigation callback when invoked.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.RecommendationPlaylist

private class DailyRecRowPlaylistClick(
    private val onNavigateToPlaylist: (Int) -> Unit,
    private val playlist: RecommendationPlaylist,
) : () -> Unit {
    override fun invoke() {
        onNavigateToPlaylist(playlist.id)
    }
}
