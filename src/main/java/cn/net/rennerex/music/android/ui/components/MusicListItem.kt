/*
 * Draws one tappable song row: a leading slot holding either the 1-based position or the cover
 * art, a weighted column with the title over the artist, an optional playing icon, and the
 * duration at the far end. The isPlaying flag drives all highlighting at once. It tints the number
 * and the title with primary and inserts the icon. showOrder only chooses what fills the leading
 * slot. The caller owns play state and click handling, and the row just forwards taps to onClick.
 * The duration is whole seconds split by integer division, so 245 shows as 4:05 and 3725 as 62:05,
 * because hours are never split out.
 */
package cn.net.rennerex.music.android.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import coil.compose.AsyncImage

// ============================================================
// 歌曲列表行：序号或封面 + 标题/歌手 + 时长，正在播放时高亮
// ============================================================

/**
 * showOrder 为 true 时左侧显示序号（index + 1），否则显示封面；isPlaying 时标题用主色并显示播放图标。
 */
@Composable
fun MusicListItem(
    music: Music,
    index: Int,
    onClick: () -> Unit,
    isPlaying: Boolean = false,
    showOrder: Boolean = true
) {
    // clickable comes before padding in the chain, so the whole row, including its 16dp side and
    // 10dp vertical padding, reacts to a tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The number sits in a fixed 28dp box with centred text, so the titles start at the same x
        // for one- and two-digit positions. index is zero-based, so index 0 shows 1.
        if (showOrder) {
            Text(
                text = "${index + 1}",
                modifier = Modifier.width(28.dp),
                color = if (isPlaying) primary else textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // The cover path goes through ApiService.getFullUrl before Coil loads it. It is
            // cropped into a 40dp square with 6dp corners, so rows in this mode have a wider
            // leading slot than numbered rows.
            AsyncImage(
                model = ApiService.getFullUrl(music.cover),
                contentDescription = music.title,
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width is left after the leading slot, icon and
        // duration. Long titles and artists are therefore cut with an ellipsis at one line instead
        // of pushing the duration off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = music.title,
                color = if (isPlaying) primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                text = music.artist,
                color = textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The icon and its 8dp gap are added only while playing. The weighted column shrinks to
        // make room, so the duration keeps its place at the end.
        if (isPlaying) {
            Icon(Icons.Default.GraphicEq, contentDescription = "正在播放", tint = primary, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        // 时长（秒）格式化为 m:ss
        Text(
            text = "%d:%02d".format(music.duration / 60, music.duration % 60),
            color = textSecondary,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
