/*
 * Draws one tappable card in a lazy row for the song at index i of the daily recommendations. The
 * card stacks a square rounded cover with a gradient "每日" badge pinned to its top-right corner,
 * then one line each for the title and the artist. A remembered interaction source tracks presses
 * and shrinks the card slightly while it is held. A tap reports the recommendation playlist's id,
 * not the song's.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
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
import coil.compose.AsyncImage
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist
import cn.net.rennerex.music.android.ui.theme.accent
import cn.net.rennerex.music.android.ui.theme.accentLight
import cn.net.rennerex.music.android.ui.theme.textSecondary

// ============================================================
// 每日推荐歌曲卡片（含"每日"标签 + 封面 + 标题/歌手 + 点击事件）
// ============================================================

@Composable
fun LazyItemScope.DailyRecItem(
    dailyRecs: List<Music>,
    i: Int,
    onNavigateToPlaylist: (Int) -> Unit,
    playlist: RecommendationPlaylist,
) {
    // i must be a valid index into dailyRecs, or this throws IndexOutOfBoundsException; the song
    // only supplies cover, title and artist.
    val music = dailyRecs[i]
    // Remembered so the same source survives recomposition; a fresh one each pass would drop the
    // pressed state.
    val interactionSource = remember { MutableInteractionSource() }
    // True while a press is held on the clickable and false after release or cancel; each change
    // recomposes the card with the new scale.
    val isPressed by interactionSource.collectIsPressedAsState()
    // With indication set to null there is no ripple, so the 0.98 scale is the only press
    // feedback: the 140dp card is drawn at about 137.2dp while held.
    Column(
        modifier = Modifier
            .width(140.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    // 点击歌曲卡片时打开所属的推荐歌单
                    onNavigateToPlaylist(playlist.id)
                }
            )
            .scale(if (isPressed) 0.98f else 1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Box overlays the badge on the cover instead of laying them out one after another.
        Box {
            // ApiService.getFullUrl turns music.cover into the address Coil loads; aspectRatio(1f)
            // makes the image as tall as the card is wide (140dp by 140dp), and Crop trims the
            // longer side to fill it.
            AsyncImage(
                model = ApiService.getFullUrl(music.cover),
                contentDescription = music.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            // "每日"标签
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .background(
                        Brush.horizontalGradient(listOf(accent, accentLight)),
                        RoundedCornerShape(4.dp)
                    )
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                // The explicit 10.sp size overrides the size from labelSmall, which still supplies
                // the other text attributes.
                Text("每日", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        // One line with an ellipsis keeps every card in the row the same height, whatever the
        // title length.
        Text(
            text = music.title,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )
        // The artist line uses the secondary color and is clipped to one line the same way as the
        // title.
        Text(
            text = music.artist,
            color = textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
