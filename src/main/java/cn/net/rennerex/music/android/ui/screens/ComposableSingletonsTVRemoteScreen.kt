/*
 * Supplies fixed Compose content (titles, icons, badges, button labels and text-field labels),
 * each stored once as a property value so every use passes the same lambda instance. No lambda
 * reads state or takes arguments. Those typed with a RowScope receiver can fill a Row-based slot,
 * such as a Material3 button's content.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, stateless composable lambdas used by the TV remote screen.
object ComposableSingletonsTVRemoteScreen {
  internal val tvRemoteTitle: @Composable () -> Unit = {
    Text("TV遥控器")
  }

  /**
   * The content description "返回" is what accessibility services announce for this icon-only
   * control.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
  }

  internal val connectionCodeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Cloud, "云端连接")
  }

  internal val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "刷新")
  }

  internal val addDeviceIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, "添加设备")
  }

  /**
   * The icon's content description is null because the neighbouring text already labels the badge;
   * the layout is a 16dp icon, a 4dp gap, then the label.
   */
  internal val lanModeBadge: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Wifi, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("局域网", style = MaterialTheme.typography.labelSmall)
  }

  /**
   * Matches lanModeBadge in sizes and spacing, differing only in icon and label, so switching
   * modes keeps the badge the same shape.
   */
  internal val cloudModeBadge: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Cloud, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("远程", style = MaterialTheme.typography.labelSmall)
  }

  /**
   * 32dp makes the skip icons larger than the 24dp Material icon default.
   */
  internal val previousIcon: @Composable () -> Unit = {
    Icon(Icons.Default.SkipPrevious, "上一曲", Modifier.size(32.dp))
  }

  internal val nextIcon: @Composable () -> Unit = {
    Icon(Icons.Default.SkipNext, "下一曲", Modifier.size(32.dp))
  }

  /**
   * The icon has no description because the "断开连接" text beside it, after an 8dp gap, labels the
   * button.
   */
  internal val disconnectButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.LinkOff, null)
    Spacer(Modifier.width(8.dp))
    Text("断开连接")
  }

  internal val addDeviceConfirmText: @Composable RowScope.() -> Unit = {
    Text("添加")
  }

  internal val addDeviceCancelText: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  internal val addDeviceTitle: @Composable () -> Unit = {
    Text("添加TV设备")
  }

  internal val ipAddressLabel: @Composable () -> Unit = {
    Text("IP地址")
  }

  /**
   * The placeholder only shows an example IPv4 format; nothing here checks the entered text.
   */
  internal val ipAddressPlaceholder: @Composable () -> Unit = {
    Text("如: 192.168.1.100")
  }

  internal val connectionCodeCancelText: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  internal val connectionCodeTitle: @Composable () -> Unit = {
    Text("输入连接码")
  }

  internal val connectionCodeLabel: @Composable () -> Unit = {
    Text("连接码")
  }

  /**
   * The "6位数字" hint does not limit or validate the input.
   */
  internal val connectionCodePlaceholder: @Composable () -> Unit = {
    Text("6位数字")
  }
}
