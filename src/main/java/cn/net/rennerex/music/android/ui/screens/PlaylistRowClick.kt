/*
 * Binds a playlist to a callback as a no-argument function that calls onItemClick with it.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.Playlist

internal class PlaylistRowClick(
    private val onItemClick: (Playlist) -> Unit,
    private val playlist: Playlist
) : () -> Unit {
    override fun invoke() {
        onItemClick(playlist)
    }

}
