package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

import coil.compose.AsyncImage

/**
 * Renders one downloaded playlist row; index must be within items, or items[index] throws.
 */
@Composable
internal fun LazyItemScope.PlaylistViewItemContent(
    items: List<MusicDownloadManager.DownloadedPlaylist>,
    index: Int,
    onPlayPlaylist: (MusicDownloadManager.DownloadedPlaylist) -> Unit,
    onNavigateToPlaylist: (String) -> Unit,
    onShowDelete: (Triple<String, String, String>) -> Unit
) {
    val playlist = items[index]

    // remember keeps one interaction source across recompositions, so the collected pressed state
    // is not reset.
    val cardInteractionSource = remember {
        MutableInteractionSource()
    }

    // While the row is held down, the whole card shrinks to 0.98.
    val isPressed by cardInteractionSource.collectIsPressedAsState()

    val deleteInteractionSource = remember {
        MutableInteractionSource()
    }

    val isDeletePressed by deleteInteractionSource.collectIsPressedAsState()

    val playInteractionSource = remember {
        MutableInteractionSource()
    }

    playInteractionSource.collectIsPressedAsState()

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .scale(if (isPressed) 0.98f else 1.0f),
        shape = RoundedCornerShape(14.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // The click sits on the Row with indication null, so the card scale is the only press
        // feedback.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = cardInteractionSource,
                    indication = null
                ) {
                    // playlistUrl is the identifier used both to open the playlist and, below, to
                    // delete it.
                    onNavigateToPlaylist(playlist.playlistUrl)
                }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            AsyncImage(
                model = playlist.coverUrl,
                contentDescription = playlist.playlistName,
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop
            )

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = playlist.playlistName,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Subtitle shows the song count and total size as formatted by
                // MusicDownloadManager.formatFileSize.
                Text(
                    text = "${playlist.musicCount} 首歌曲 · ${
                        MusicDownloadManager.formatFileSize(
                            playlist.totalSize
                        )
                    }",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // This box has its own clickable, so tapping it starts playback instead of opening the
            // playlist.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(
                        interactionSource = playInteractionSource,
                        indication = null
                    ) {
                        onPlayPlaylist(playlist)
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.PlayCircle,
                    contentDescription = "播放歌单",
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }

            // The receiver gets url, display name and the kind tag "playlist" in that order.
            IconButton(
                onClick = {
                    onShowDelete(
                        Triple(
                            playlist.playlistUrl,
                            playlist.playlistName,
                            "playlist"
                        )
                    )
                },
                modifier = Modifier.scale(if (isDeletePressed) 0.9f else 1.0f),
                interactionSource = deleteInteractionSource
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "删除歌单",
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
