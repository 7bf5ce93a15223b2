/*
 * Renders one fixed-width card for a song in a list, meant to be called once per index from a lazy
 * list. Each instance holds the song list, one playlist and the navigation callback. A call picks
 * the song at index and shows its cover with a corner badge, then its title and artist. Tapping
 * any card sends the same playlist to the callback. Press state read from a remembered interaction
 * source drives a small scale-down in place of a ripple.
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
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist
import cn.net.rennerex.music.android.ui.theme.secondary
import cn.net.rennerex.music.android.ui.theme.textSecondary

import coil.compose.AsyncImage

// Card for one song of a personal recommendation playlist; opens the playlist on click.
class PersonalRecRowItem(
    private val items: List<Music>,
    private val onNavigateToPlaylist: (RecommendationPlaylist) -> Unit,
    private val playlist: RecommendationPlaylist
) {
    /**
     * Declared as operator so a row can call the instance like a function with the list item scope
     * and position.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val music = items[index]
        // remember keeps the same source across recompositions. clickable and
        // collectIsPressedAsState must share this one object, or presses would never reach
        // isPressed.
        val interactionSource = remember { MutableInteractionSource() }
        // Delegated state, so the card recomposes whenever a press starts or ends.
        val isPressed by interactionSource.collectIsPressedAsState()
        // The 140 dp width also sets the cover size, since fillMaxWidth with aspectRatio(1f) makes
        // it a 140 by 140 dp square.
        Column(modifier = Modifier
            .width(140.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                // Every card passes the same playlist, so which song was tapped does not change
                // where navigation goes.
                onNavigateToPlaylist(playlist)
            }
            // Shrinks slightly while pressed
            .scale(if (isPressed) 0.98f else 1f)) {
            Box {
                // ApiService.getFullUrl turns the song's cover value into the address that Coil
                // loads. Crop fills the square and trims any overflow before the rounded clip is
                // applied.
                AsyncImage(
                    model = ApiService.getFullUrl(music.cover),
                    contentDescription = music.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop
                )
                // Badge in the top-end corner of the cover
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    secondary,
                                    secondary.copy(alpha = 0.8f)
                                )
                            ),
                            shape = RoundedCornerShape(4.dp)
                        )
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    // The outer 6 dp padding insets the badge from the cover edges before the
                    // gradient is drawn, and the inner padding spaces this fixed label. The
                    // explicit 10 sp size overrides the labelSmall size.
                    Text(
                        text = "为你",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Small gap between the cover and the text lines.
            Spacer(modifier = Modifier.height(4.dp))
            // Title and artist are each held to one line with an ellipsis, so a long string never
            // changes the card height.
            Text(
                music.title,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The textSecondary colour sets the artist apart from the title above it.
            Text(
                music.artist,
                style = MaterialTheme.typography.labelSmall,
                color = textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }

}
