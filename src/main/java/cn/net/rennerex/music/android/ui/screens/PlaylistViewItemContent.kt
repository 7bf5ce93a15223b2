package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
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

/**
 * Draws one downloaded playlist as a row. Tapping the cover plays the playlist, the text column
 * navigates by id and the trailing button asks for deletion by id.
 */
@Composable
internal fun ColumnScope.PlaylistViewItemContent(
    playIS: MutableInteractionSource,
    onPlayPlaylist: (MusicDownloadManager.DownloadedPlaylist) -> Unit,
    playlist: MusicDownloadManager.DownloadedPlaylist,
    navIS: MutableInteractionSource,
    onNavigateToPlaylist: (Int) -> Unit,
    onShowDelete: (Int) -> Unit,
    delIS: MutableInteractionSource,
    isDelPressed: State<Boolean>
) {
    Row(modifier = Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // With indication null there is no ripple, so press feedback comes only through playIS.
        // The click lambda is remembered per callback and playlist, so it is rebuilt only when
        // either changes.
        Box(modifier = Modifier.size(60.dp).clip(RoundedCornerShape(10.dp)).background(primary.copy(alpha = 0.1f)).clickable(interactionSource = playIS, indication = null, onClick = remember(onPlayPlaylist, playlist) { { onPlayPlaylist(playlist) } }), contentAlignment = Alignment.Center) {
            // Crop fills the 60dp box and trims any overflow.
            AsyncImage(model = ApiService.getFullUrl(playlist.cover), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Spacer(modifier = Modifier.width(12.dp))
        // Weight 1 takes the width left between cover and button, so long names ellipsize instead
        // of pushing the button out. Clickable comes before padding, so the padded area also
        // responds.
        Column(modifier = Modifier.weight(1.0f).clickable(interactionSource = navIS, indication = null, onClick = remember(onNavigateToPlaylist, playlist) { { onNavigateToPlaylist(playlist.id) } }).padding(vertical = 8.dp)) {
            Text(text = playlist.name, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Shows the count of musicIds, e.g. 12 ids gives "12首歌曲".
            Text(text = playlist.musicIds.size.toString() + "首歌曲", modifier = Modifier.padding(top = 2.dp), color = textSecondary, fontSize = 13.sp)
            Text(text = "点击查看歌单", modifier = Modifier.padding(top = 2.dp), color = primary.copy(alpha = 0.6f), fontSize = 11.sp)
        }
        // Scale changes only the drawing, so the 36dp layout size stays fixed while pressed.
        IconButton(onClick = remember(onShowDelete, playlist) { { onShowDelete(playlist.id) } }, modifier = Modifier.size(36.dp).scale(if (isDelPressed.value) 0.9f else 1.0f), interactionSource = delIS) {
            Icon(imageVector = Icons.Default.Delete, contentDescription = null)
        }
    }
}
