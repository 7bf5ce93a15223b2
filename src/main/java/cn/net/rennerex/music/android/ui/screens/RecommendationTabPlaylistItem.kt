/*
 * Draws one fixed-width tile in a lazy list. The tile has a square cover image with a gradient
 * badge over its top-right corner, and the title and artist below it. The cover, title and artist
 * come from items[index]. A tap navigates with whatever dailyPlaylist holds at that moment, not
 * with that music. A remembered interaction source reports press state, and the tile shrinks
 * slightly in place of a ripple.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.ui.theme.accent
import cn.net.rennerex.music.android.ui.theme.accentLight
import cn.net.rennerex.music.android.ui.theme.textSecondary
import coil.compose.AsyncImage

/**
 * Index must be within items, or items[index] throws. Tapping does nothing while
 * dailyPlaylist still holds null.
 */
@Composable
internal fun <T : Any> LazyItemScope.RecommendationTabPlaylistItem(
    items: List<Music>,
    index: Int,
    onNavigateToPlaylist: (T) -> Unit,
    dailyPlaylist: MutableState<T?>,
) {
    // Only the displayed content comes from this item. The click target is dailyPlaylist, so every
    // tile built by this function opens the same playlist.
    val music = items[index]
    // This is remembered so the same source survives recomposition. A fresh source on each pass
    // would lose the pressed state collected from it.
    val interactionSource = remember { MutableInteractionSource() }
    // This turns true while a press is in progress and false on release or cancel, and it
    // recomposes the tile on each change.
    val pressed by interactionSource.collectIsPressedAsState()
    // Opens the daily playlist once it has been loaded.
    val onDailyPlaylistItemClick: () -> Unit = remember(onNavigateToPlaylist) {
        { dailyPlaylist.value?.let(onNavigateToPlaylist) }
    }
    // The click lambda reads dailyPlaylist when tapped, so a playlist loaded later still opens. The
    // ripple is off, and the 0.98 scale is the press feedback.
    Column(
        modifier = Modifier
            .width(140.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onDailyPlaylistItemClick,
            )
            .scale(if (pressed) 0.98f else 1f),
    ) {
        // The Box stacks its children, so the badge declared after the image is drawn on top of
        // it.
        Box {
            // music.cover goes through ApiService.getFullUrl before Coil loads it. The column is
            // 140 dp wide, so fillMaxWidth with aspectRatio 1f gives a 140 by 140 dp square. Crop
            // fills that square without letterboxing.
            AsyncImage(
                model = ApiService.getFullUrl(music.cover),
                contentDescription = music.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
            )
            // The first padding moves the badge 6 dp in from the cover's corner, outside the
            // gradient. The second padding spaces the label inside the gradient.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .background(Brush.horizontalGradient(listOf(accent, accentLight)), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                // The explicit white colour, 10 sp size and bold weight take precedence over the
                // matching labelSmall style values.
                Text(text = "每日", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
            }
        }
        // This keeps a small gap between the cover and the title.
        Spacer(modifier = Modifier.height(4.dp))
        // One line with an ellipsis keeps a long title from growing the tile taller.
        Text(text = music.title, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodySmall)
        // The artist uses the secondary text colour so it reads below the title, and it is clipped
        // to one line the same way.
        Text(text = music.artist, color = textSecondary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
}
