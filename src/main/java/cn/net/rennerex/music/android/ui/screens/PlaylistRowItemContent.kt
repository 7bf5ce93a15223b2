/*
 * Renders one playlist tile for a lazy list item: a 120dp-wide column with a square cropped cover,
 * the name, and optional play-count and author lines. The class is itself a composable function of
 * (LazyItemScope, Int), so a lazy list can call it with each item index. It reads the playlist at
 * that index from the list it was built with and forwards taps to the supplied callback. A
 * per-item interaction source drives both the click and the press-scale feedback.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.Playlist
import cn.net.rennerex.music.android.ui.theme.textLight
import cn.net.rennerex.music.android.ui.theme.textSecondary

import coil.compose.AsyncImage

internal class PlaylistRowItemContent(
    private val items: List<Playlist>,
    private val onItemClick: (Playlist) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val playlist = items[index]
        // Remembered so the same source, and its pressed state, survives recomposition; clickable
        // writes press events into it and collectIsPressedAsState reads them back.
        val interactionSource = remember { MutableInteractionSource() }
        val isPressed by interactionSource.collectIsPressedAsState()
        // The lambda is rebuilt only when the callback or the playlist changes, so clickable gets
        // the same reference across other recompositions.
        val onClick = remember(onItemClick, playlist) {
            {
                onItemClick(playlist)
            }
        }
        // With indication = null there is no ripple, so the scale below is the only visual press
        // feedback.
        Column(
            modifier = Modifier
                .width(120.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                )
                // Shrink slightly while pressed
                .scale(if (isPressed) 0.98f else 1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The stored cover path is resolved to a full URL first; fillMaxWidth with
            // aspectRatio(1f) makes a 120dp square, and Crop fills it without letterboxing.
            AsyncImage(
                model = ApiService.getFullUrl(playlist.cover),
                contentDescription = playlist.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = playlist.name,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Counts of zero or less hide this line; a count of 1500 shows as "1500次播放", with no
            // number formatting.
            if (playlist.play_count > 0) {
                Text(
                    text = "${playlist.play_count}次播放",
                    style = MaterialTheme.typography.labelSmall,
                    color = textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The author line appears only when nickname is neither null nor empty.
            playlist.nickname?.let {
                if (it.isNotEmpty()) {
                    Text(
                        text = "by ${playlist.nickname}",
                        style = MaterialTheme.typography.labelSmall,
                        color = textLight,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
