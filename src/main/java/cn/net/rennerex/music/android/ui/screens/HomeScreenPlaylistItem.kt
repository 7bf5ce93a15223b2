/*
 * Renders one downloaded playlist as a pressable card in a lazy list, and is called with a list
 * scope and an index. It looks the item up by index, loads preview music for its playlist id, and
 * passes both to PlaylistCardContent inside a Card that shrinks while pressed and calls
 * onNavigateToPlaylist when tapped.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

// Item content for the downloaded playlists list on the home screen.
class HomeScreenPlaylistItem(
    private val items: List<*>,
    private val onNavigateToPlaylist: (MusicDownloadManager.DownloadedPlaylist) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each index passed in must be within range and hold a DownloadedPlaylist, or the lookup
        // or the cast throws.
        val playlist = items[index] as MusicDownloadManager.DownloadedPlaylist
        val previewMusic = MusicDownloadManager.getPlaylistMusicObjects(playlist.playlistId)
        // Remembered so the same source is kept across recompositions, and the pressed state and
        // the clickable share it.
        val interactionSource = remember { MutableInteractionSource() }
        // True while a press is held, which picks the 0.98 scale; otherwise the scale is 1.0.
        val isPressed by interactionSource.collectIsPressedAsState()
        // With indication set to null there is no ripple, so the scale is the only press feedback.
        // The click lambda is rebuilt only when the callback or the playlist changes.
        Card(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            // Shrink the card slightly while it is pressed
            .scale(if (isPressed) 0.98f else 1.0f)
            .clickable(interactionSource = interactionSource, indication = null,
                    onClick = remember(onNavigateToPlaylist, playlist) {
                        { onNavigateToPlaylist(playlist) }
                    }),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor =
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            content = {
                PlaylistCardContent(
                        playlist = playlist,
                        previewMusic = previewMusic
                )
            })
    }
}
