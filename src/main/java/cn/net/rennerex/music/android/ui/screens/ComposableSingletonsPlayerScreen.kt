/*
 * Holds ready-made composable lambdas for the player screen: icons, button labels, the download
 * guide and the history card. Each value is built once and stored in an internal object. Passing
 * one as a slot argument therefore gives the same reference on every recomposition, so a receiving
 * composable sees an unchanged parameter. Plain "() -> Unit" values fit icon slots, RowScope
 * values fit slots whose content is laid out in a Row, and the ColumnScope value fits column
 * content. No value holds state or needs a call order, and colours come from theme package values
 * or from MaterialTheme when the lambda runs.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.secondary
import cn.net.rennerex.music.android.ui.theme.textSecondary

/** Shared composable lambdas used by the player screen. */
internal object ComposableSingletonsPlayerScreen {
  /**
   * The string after the image vector is the content description that accessibility services read
   * out, and the icon keeps the default Icon size of 24dp.
   */
  internal val collapseIcon: @Composable (() -> Unit) =
      {
        Icon(
          Icons.Default.KeyboardArrowDown,
          "\u6536\u8d77"
        )
      }

  /**
   * Same image and description as playlistHeaderIcon; see that value for why both exist.
   */
  internal val playlistIcon: @Composable (() -> Unit) =
      {
        Icon(
          Icons.AutoMirrored.Filled.QueueMusic,
          "\u64ad\u653e\u5217\u8868"
        )
      }

  internal val functionsIcon: @Composable (() -> Unit) =
      {
        Icon(
          Icons.Default.GridView,
          "\u529f\u80fd\u680f"
        )
      }

  /**
   * Sized to 40dp instead of the default 24dp, the same size nextIcon uses.
   */
  internal val previousIcon: @Composable (() -> Unit) =
      {
        Icon(
          Icons.Default.SkipPrevious,
          "\u4e0a\u4e00\u9996",
          Modifier.size(40.dp)
        )
      }

  internal val nextIcon: @Composable (() -> Unit) =
      {
        Icon(
          Icons.Default.SkipNext,
          "\u4e0b\u4e00\u9996",
          Modifier.size(40.dp)
        )
      }

  /**
   * This has the same body as playlistIcon but is a separate value, so changing one leaves the
   * other as it is.
   */
  internal val playlistHeaderIcon: @Composable (() -> Unit) =
      {
        Icon(
          Icons.AutoMirrored.Filled.QueueMusic,
          "\u64ad\u653e\u5217\u8868"
        )
      }

  /**
   * The RowScope receiver lets this lambda be passed where Row-scoped content is expected, such as
   * a Material3 button's content.
   */
  internal val closePlaylistLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          "\u5173\u95ed"
        )
      }

  /**
   * This has the same body as closePlaylistLabel but is a separate value.
   */
  internal val closeFunctionsLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          "\u5173\u95ed"
        )
      }

  /**
   * Draws a 64dp circle filled with a diagonal gradient from primary to secondary. clip comes
   * before background, so the gradient is cut to the circle.
   */
  internal val downloadGuideIcon: @Composable (() -> Unit) =
      {
        Box(
          modifier = Modifier
            .size(64.dp)
            .clip(CircleShape)
            .background(
              Brush.linearGradient(
                listOf(primary, secondary)
              )
            ),
          contentAlignment = Alignment.Center
        ) {
          // A centred 36dp icon leaves (64 - 36) / 2 = 14dp of gradient on each side. The null
          // content description marks it as decorative, so accessibility services skip it.
          Icon(
            Icons.Default.CloudDownload,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = Color.White
          )
        }
      }

  /**
   * fillMaxWidth lets TextAlign.Center centre the title across the full width rather than within
   * the text's own measured width.
   */
  internal val downloadGuideTitle: @Composable (() -> Unit) =
      {
        Text(
          "\u4e0b\u8f7d\u6b4c\u66f2\uff0c\u7545\u4eab\u79bb\u7ebf\u64ad\u653e",
          modifier = Modifier.fillMaxWidth(),
          fontWeight = FontWeight.Bold,
          textAlign = TextAlign.Center,
          style = MaterialTheme.typography.titleLarge
        )
      }

  internal val downloadGuideText: @Composable (() -> Unit) =
      {
        Column(
          modifier = Modifier.fillMaxWidth(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.CenterHorizontally
        ) {
          Text(
            "\u60f3\u8981\u79bb\u7ebf\u6536\u542c\u4f60\u559c\u6b22\u7684\u6b4c\u66f2\u5417\uff1f",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
          )
          // A 16dp gap separates the intro line from the steps, and the steps themselves are 12dp
          // apart.
          Spacer(Modifier.height(16.dp))
          // The first argument is the step number, and the three calls pass 1, 2 and 3 in order,
          // so moving a call means renumbering.
          GuideStep(
            1,
            "\u70b9\u51fb\u4e0b\u8f7d\u6309\u94ae",
            "\u5728\u64ad\u653e\u9875\u9762\u53f3\u4e0a\u89d2\u627e\u5230\u4e91\u6735\u56fe\u6807"
          )
          Spacer(Modifier.height(12.dp))
          GuideStep(
            2,
            "\u7b49\u5f85\u4e0b\u8f7d\u5b8c\u6210",
            "\u4e0b\u8f7d\u5b8c\u6210\u540e\u53ef\u5728\"\u6211\u7684\"\u9875\u9762\u67e5\u770b"
          )
          Spacer(Modifier.height(12.dp))
          GuideStep(
            3,
            "\u79bb\u7ebf\u64ad\u653e",
            "\u65e0\u9700\u7f51\u7edc\uff0c\u968f\u65f6\u968f\u5730\u7545\u542c\u97f3\u4e50"
          )
        }
      }

  /**
   * This primary comes from the theme package, not from MaterialTheme.colorScheme as in
   * downloadedIcon.
   */
  internal val gotItLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          "\u77e5\u9053\u4e86",
          color = primary
        )
      }

  /**
   * textSecondary gives this label a muted colour beside gotItLabel's primary.
   */
  internal val dontShowAgainLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          "\u4e0d\u518d\u663e\u793a",
          color = textSecondary
        )
      }

  /**
   * Padding follows fillMaxWidth, so the 16dp inset lies inside the full-width row. The 24dp icon,
   * 8dp gap and text are centred as one group.
   */
  internal val historyCardContent: @Composable ColumnScope.() -> Unit =
      {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.CenterVertically
        ) {
          Icon(
            Icons.Default.History,
            "\u64ad\u653e\u5386\u53f2",
            Modifier.size(24.dp),
            tint = secondary
          )
          Spacer(Modifier.width(8.dp))
          Text(
            "\u64ad\u653e\u5386\u53f2",
            color = secondary,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium
          )
        }
      }

  /**
   * This value and downloadIcon differ in image, description and tint (colorScheme.primary versus
   * onSurface), so the two states look distinct when one replaces the other.
   */
  internal val downloadedIcon: @Composable (() -> Unit) =
      {
        Icon(
          Icons.Default.CloudDone,
          "\u5df2\u4e0b\u8f7d",
          tint = MaterialTheme.colorScheme.primary
        )
      }

  internal val downloadIcon: @Composable (() -> Unit) =
      {
        Icon(
          Icons.Default.CloudDownload,
          "\u4e0b\u8f7d",
          tint = MaterialTheme.colorScheme.onSurface
        )
      }
}
