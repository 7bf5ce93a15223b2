/*
 * Draws one row of a downloaded-playlist list as Compose UI, with two overloads that share the
 * same three actions: play the playlist, open it by id, and ask to delete it by id. The
 * ColumnScope version does no state handling of its own. Its caller passes in the interaction
 * sources and the delete-pressed state, and it lays out cover, text and delete button in a row.
 * The LazyItemScope version takes the item from a list by index and creates and remembers its own
 * interaction sources. It wraps everything in a Card that shrinks slightly while the row is
 * pressed, and it also shows total download size and a separate play button. Both overloads turn
 * off the default ripple, so press feedback comes only from the scale changes.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary

import coil.compose.AsyncImage

@Composable
internal fun ColumnScope.PlaylistViewItemContent(
    playInteractionSource: MutableInteractionSource,
    onPlayPlaylist: (MusicDownloadManager.DownloadedPlaylist) -> Unit,
    playlist: MusicDownloadManager.DownloadedPlaylist,
    navigateInteractionSource: MutableInteractionSource,
    onNavigateToPlaylist: (Int) -> Unit,
    onShowDelete: (Int) -> Unit,
    deleteInteractionSource: MutableInteractionSource,
    isDeletePressed: State<Boolean>
) {
    // The cover, the text column and the delete button split the row: the cover is fixed at 60dp,
    // a 12dp spacer follows it, and the column takes whatever width is left.
    Row(modifier = Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // With indication null there is no ripple, so press feedback comes only through playInteractionSource.
        // The click lambda is remembered per callback and playlist, so it is rebuilt only when
        // either changes.
        Box(modifier = Modifier.size(60.dp).clip(RoundedCornerShape(10.dp)).background(primary.copy(alpha = 0.1f)).clickable(interactionSource = playInteractionSource, indication = null, onClick = remember(onPlayPlaylist, playlist) { { onPlayPlaylist(playlist) } }), contentAlignment = Alignment.Center) {
            // The stored cover value is first turned into a full URL by the API service, then
            // handed to Coil, which loads the image and center-crops it into the rounded box.
            AsyncImage(model = ApiService.getFullUrl(playlist.cover), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Spacer(modifier = Modifier.width(12.dp))
        // The clickable comes before the vertical padding, so the 8dp padding above and below the
        // text also responds to taps that open the playlist.
        Column(modifier = Modifier.weight(1.0f).clickable(interactionSource = navigateInteractionSource, indication = null, onClick = remember(onNavigateToPlaylist, playlist) { { onNavigateToPlaylist(playlist.playlistId) } }).padding(vertical = 8.dp)) {
            Text(text = playlist.name, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The song count comes from the playlist's stored musicIds list, not from any lookup
            // of downloaded tracks, and a fixed label follows it.
            Text(text = playlist.musicIds.size.toString() + "首歌曲", modifier = Modifier.padding(top = 2.dp), color = textSecondary, fontSize = 13.sp)
            Text(text = "点击查看歌单", modifier = Modifier.padding(top = 2.dp), color = primary.copy(alpha = 0.6f), fontSize = 11.sp)
        }
        // The scale reads isDeletePressed, while presses are recorded in deleteInteractionSource.
        // The button shrinks to 0.9 only if the caller built that state from this same source.
        IconButton(onClick = remember(onShowDelete, playlist) { { onShowDelete(playlist.playlistId) } }, modifier = Modifier.size(36.dp).scale(if (isDeletePressed.value) 0.9f else 1.0f), interactionSource = deleteInteractionSource) {
            Icon(imageVector = Icons.Default.Delete, contentDescription = null)
        }
    }
}

/**
 * This overload looks up items[index] directly, so index must be inside the list bounds or the
 * lookup throws.
 */
@Composable
internal fun LazyItemScope.PlaylistViewItemContent(
    items: List<MusicDownloadManager.DownloadedPlaylist>,
    index: Int,
    onPlayPlaylist: (MusicDownloadManager.DownloadedPlaylist) -> Unit,
    onNavigateToPlaylist: (Int) -> Unit,
    onShowDelete: (Int) -> Unit
) {
    val playlist = items[index]

    // Each remember keeps its source across recompositions of this item, so press state stays tied
    // to this row and is not recreated on every frame.
    val cardInteractionSource = remember {
        MutableInteractionSource()
    }

    // This is true while the row's own clickable is held down, and it drives the card's shrink to
    // 98% below.
    val isPressed by cardInteractionSource.collectIsPressedAsState()

    val deleteInteractionSource = remember {
        MutableInteractionSource()
    }

    val isDeletePressed by deleteInteractionSource.collectIsPressedAsState()

    val playInteractionSource = remember {
        MutableInteractionSource()
    }

    playInteractionSource.collectIsPressedAsState()

    // The scale modifier shrinks the drawn card but does not change its layout size, so
    // neighbouring list items do not move while it is pressed.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .scale(if (isPressed) 0.98f else 1.0f),
        shape = RoundedCornerShape(14.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // The padding comes after the clickable, so the whole card area, including its 12dp inner
        // margin, opens the playlist.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = cardInteractionSource,
                    indication = null
                ) {
                    // playlistId is the identifier used both to open the playlist and, below, to
                    // delete it.
                    onNavigateToPlaylist(playlist.playlistId)
                }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            AsyncImage(
                model = ApiService.getFullUrl(playlist.cover),
                contentDescription = playlist.name,
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop
            )

            // With spacedBy(12.dp), this column gets the width left over after the 60dp cover, the
            // 56dp play box, the delete button and the 12dp gaps between them.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = playlist.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(4.dp))
                // The size is found by looking up the playlist's tracks, adding up their fileSize
                // values and formatting the total. For example, two tracks of 1,000,000 and
                // 500,000 bytes give 1,500,000 to formatFileSize. This is worked out again on
                // every recomposition because the result is not remembered.
                Text(
                    text = "${playlist.musicIds.size} 首歌曲 · ${
                        MusicDownloadManager.formatFileSize(
                            MusicDownloadManager.getPlaylistMusic(playlist.playlistId).sumOf { it.fileSize }
                        )
                    }",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // The play target is a 56dp clipped box with its own interaction source, which is
            // larger than the 48dp icon it holds.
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
                // A content description is set here, unlike the first overload's icons, so screen
                // readers can announce the play and delete buttons.
                Icon(
                    imageVector = Icons.Default.PlayCircle,
                    contentDescription = "播放歌单",
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }

            // The receiver gets the playlist id.
            IconButton(
                onClick = {
                    onShowDelete(playlist.playlistId)
                },
                modifier = Modifier.scale(if (isDeletePressed) 0.9f else 1.0f),
                interactionSource = deleteInteractionSource
            ) {
                // The error colour from the theme marks this button as the destructive action.
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "删除歌单",
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
