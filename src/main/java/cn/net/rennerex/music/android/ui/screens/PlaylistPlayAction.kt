/*
 * Plays the whole list from the tapped index on the shared player, then runs the navigation
 * callback.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.player.MusicPlayer

class PlaylistPlayAction(
    private val musics: List<Music>,
    private val index: Int,
    private val onNavigateToPlayer: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // The playlist is set before the callback runs, so it is already in place when navigation
        // happens.
        MusicPlayer.instance.setPlaylist(musics, index)
        onNavigateToPlayer()
    }
}
