/*
 * Adds one lazy-list item per category, each a tappable tile showing a tinted circular music icon
 * above the category's name on a single line. Tiles have no ripple and instead shrink slightly
 * while pressed. The key and content-type functions take a Category, but lazy items are looked up
 * by index. CategoryRowItemKey and CategoryRowItemContentType bridge this by indexing into the
 * same list passed here. The list must therefore not change between being passed in and being read
 * by index.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.net.rennerex.music.android.data.model.Category
import cn.net.rennerex.music.android.ui.theme.primary

internal fun LazyListScope.categoryRow(
    items: List<Category>,
    onCategoryClick: (Category) -> Unit,
    key: ((Category) -> Any)? = null,
    contentType: (Category) -> Any? = CategoryRowItemDefaultContentType,
) {
    items(
        count = items.size,
        key = if (key == null) null else CategoryRowItemKey(key, items),
        contentType = CategoryRowItemContentType(contentType, items),
    ) { index ->
        val category = items[index]
        // The interaction source is remembered per item so its press state survives recomposition
        // and is shared by clickable and the scale below.
        val interactionSource = remember { MutableInteractionSource() }
        val isPressed by interactionSource.collectIsPressedAsState()

        Column(
            modifier = Modifier
                .width(64.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                ) {
                    onCategoryClick(category)
                }
                .scale(if (isPressed) 0.95f else 1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(
                        color = primary.copy(alpha = 0.1f),
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The category name doubles as the icon's content description, so accessibility
                // services announce it as well as the visible text.
                Icon(
                    imageVector = Icons.Default.MusicNote,
                    contentDescription = category.name,
                    modifier = Modifier.size(28.dp),
                    tint = primary,
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Long names are cut to one ellipsized line within the tile's 64 dp width.
            Text(
                text = category.name,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
