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

/** Shared composable lambdas used by the gallery picker example screens. */
internal object GalleryPickerExampleSingletons {
    /**
     * The RowScope receiver means this goes in a Row-scoped slot. The icon has no description
     * because the adjacent text already names the action.
     */
    val `lambdaNeg1464438471`: @Composable (RowScope.() -> Unit) = {
                Icon(Icons.Default.Send, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("发布")
            }

    val `lambdaNeg1679929965`: @Composable (() -> Unit) = { Text("添加描述...") }

    /**
     * Unlike lambdaNeg2096727370, this supplies its own error-coloured Surface, so the onError
     * tint always has a matching background.
     */
    val `lambda2034056625`: @Composable (() -> Unit) = {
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
     * The onError tint contrasts only with an error-coloured background, which this lambda does
     * not draw itself.
     */
    val `lambdaNeg2096727370`: @Composable (() -> Unit) = {
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "删除",
                            modifier = Modifier.size(20.dp).padding(2.dp),
                            tint = MaterialTheme.colorScheme.onError
                        )
                    }

    val `lambdaNeg1621353436`: @Composable (ColumnScope.() -> Unit) = {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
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
     * This uses a 4dp gap, while the other icon-and-label rows use 8dp.
     */
    val `lambda1649794016`: @Composable (RowScope.() -> Unit) = {
                Icon(Icons.Default.Check, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text("确认使用")
            }

    val `lambdaNeg1048059272`: @Composable (RowScope.() -> Unit) = {
                Icon(Icons.Default.CameraAlt, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("更换头像")
            }

    val `lambdaNeg1434866291`: @Composable (() -> Unit) = {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Default.Person,
                            contentDescription = null,
                            modifier = Modifier.size(60.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

    val `lambdaNeg1904635686`: @Composable (RowScope.() -> Unit) = {
                Icon(Icons.Default.Image, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("选择单张图片")
            }

    /**
     * The text states a 9-image limit, but nothing in this lambda applies it.
     */
    val `lambda120643863`: @Composable (RowScope.() -> Unit) = {
            Icon(Icons.Default.PhotoLibrary, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("选择图片 (最多9张)")
        }
}
