/*
 * Holds the fixed pieces of UI used by the gallery picker and the avatar page: button labels,
 * placeholders, remove badges, the add-image tile and the default avatar. Each piece is a
 * composable lambda stored as a val on an object, so every caller gets the same lambda instance
 * instead of a new one on each call. Callers pass these into the matching slot parameters of
 * buttons, text fields and tiles. The lambdas share no state, and they can be used in any order.
 */
package cn.net.rennerex.music.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the gallery picker and the avatar page. */
internal object GalleryPickerSingletons {
    /**
     * RowScope content for a button, showing an icon, an 8dp gap and the "publish" label. The
     * pickSingleImage, pickMultipleImages and changeAvatar contents use the same 8dp layout.
     */
    val publishButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Send, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("发布")
    }

    /**
     * Placeholder slot for the description text field. It is shown only while the field is empty.
     */
    val descriptionPlaceholder: @Composable (() -> Unit) = { Text("添加描述...") }

    /**
     * Unlike removeImageIcon, this supplies its own error-coloured Surface, so the onError
     * tint always has a matching background.
     */
    val removeImageBadge: @Composable (() -> Unit) = {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.error,
            content = {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "删除",
                    modifier = Modifier.size(20.dp).padding(2.dp),
                    tint = MaterialTheme.colorScheme.onError
                )
            }
        )
    }

    /**
     * Draws just the onError-tinted close glyph, with no background of its own. Its contrast
     * depends on the caller drawing it over an error-coloured container.
     */
    val removeImageIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Default.Close,
            contentDescription = "删除",
            modifier = Modifier.size(20.dp).padding(2.dp),
            tint = MaterialTheme.colorScheme.onError
        )
    }

    /**
     * The ColumnScope receiver is not used. The Box fills whatever size the tile gives it and
     * centres everything inside.
     */
    val addImageTileContent: @Composable (ColumnScope.() -> Unit) = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The Column wraps its content, so Arrangement.Top only stacks the icon above the
            // label. The enclosing Box centres that pair as one unit.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Text("添加图片", style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    /**
     * Uses a 4dp gap rather than the 8dp used by the other button contents, so this label sits
     * tighter against its check icon.
     */
    val confirmUseButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Check, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text("确认使用")
    }

    val changeAvatarButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.CameraAlt, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("更换头像")
    }

    /**
     * The Box has no size modifier, so it takes the size of the 60dp icon. Any circle, clip or
     * background has to come from the caller.
     */
    val defaultAvatarIcon: @Composable (() -> Unit) = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier.size(60.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    val pickSingleImageButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Image, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("选择单张图片")
    }

    /**
     * The label states a limit of nine images. Nothing in this lambda counts or enforces that
     * limit.
     */
    val pickMultipleImagesButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.PhotoLibrary, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("选择图片 (最多9张)")
    }
}
