/*
 * Holds fixed composable lambdas (icons, labels and spacers) as vals of one object, so the
 * download screen's dialogs, tabs, buttons and lists reuse the same instances as slot content
 * rather than creating new lambdas on each recomposition. None of them capture state. Their only
 * input is the theme, which some read through MaterialTheme.colorScheme when composed. Lambdas
 * with a RowScope receiver fit button content slots, LazyItemScope ones fit lazy list item blocks,
 * and receiver-less ones fit icon, title and tab slots.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by DownloadedMusicScreen.
internal object ComposableSingletonsDownloadedMusicScreen {
  /**
   * A non-null contentDescription makes accessibility services announce this icon, unlike the
   * decorative icons below that pass null.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
  }

  /**
   * Using the theme's error color ties this label's color to the active color scheme.
   */
  internal val clearAllButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "清空", color = MaterialTheme.colorScheme.error)
  }

  internal val songsTabText: @Composable () -> Unit = {
    Text(text = "歌曲列表")
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services skip it. The
   * 16.dp size matches playlistsTabIcon.
   */
  internal val songsTabIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.MusicNote,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
  }

  internal val playlistsTabText: @Composable () -> Unit = {
    Text(text = "歌单")
  }

  internal val playlistsTabIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.QueueMusic,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
  }

  /**
   * The tint reads the error color at composition time, so it follows theme changes.
   * clearAllDialogIcon and deletePlaylistDialogIcon repeat this exact content.
   */
  internal val deleteMusicDialogIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.DeleteForever,
      contentDescription = null,
      tint = MaterialTheme.colorScheme.error,
    )
  }

  internal val deleteMusicDialogTitle: @Composable () -> Unit = {
    Text(text = "删除下载")
  }

  internal val deleteMusicConfirmText: @Composable RowScope.() -> Unit = {
    Text(text = "删除")
  }

  internal val deleteMusicCancelText: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val clearAllDialogIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.DeleteForever,
      contentDescription = null,
      tint = MaterialTheme.colorScheme.error,
    )
  }

  internal val clearAllDialogTitle: @Composable () -> Unit = {
    Text(text = "清空全部下载")
  }

  internal val clearAllConfirmText: @Composable RowScope.() -> Unit = {
    Text(text = "清空全部")
  }

  internal val clearAllCancelText: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val deletePlaylistConfirmText: @Composable RowScope.() -> Unit = {
    Text(text = "删除")
  }

  internal val deletePlaylistCancelText: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val deletePlaylistDialogIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.DeleteForever,
      contentDescription = null,
      tint = MaterialTheme.colorScheme.error,
    )
  }

  internal val deletePlaylistDialogTitle: @Composable () -> Unit = {
    Text(text = "删除下载歌单")
  }

  /**
   * The LazyItemScope receiver means this can only be used inside a lazy list's item block. It
   * adds 8.dp of vertical gap there.
   */
  internal val sectionSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
  }

  /**
   * The 80.dp of trailing space stops the last song from ending flush with the list's bottom edge.
   * playlistListBottomSpacer uses the same height.
   */
  internal val songListBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(80.dp))
  }

  /**
   * The tint is a fixed ARGB color, so unlike deleteIcon it ignores the theme. It also shrinks to
   * 20.dp instead of the default icon size.
   */
  internal val redDeleteIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = "删除",
      modifier = Modifier.size(20.dp),
      tint = Color(0xFFD32F2F),
    )
  }

  internal val playlistListBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(80.dp))
  }

  internal val cancelDownloadIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "取消下载",
      tint = MaterialTheme.colorScheme.error,
    )
  }

  /**
   * This is the same icon and description as redDeleteIcon, but it is tinted with the theme's
   * error color at the default size.
   */
  internal val deleteIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = "删除",
      tint = MaterialTheme.colorScheme.error,
    )
  }
}
