/*
 * Stores the QR scan screen's reusable composable pieces as lambda values on one object, so each
 * is created once and shared. The back icon takes the theme's textPrimary tint. The button
 * contents are RowScope lambdas in two shapes: an icon, an 8 dp gap and a label, or a bare label.
 * Only the scan and album labels set a 16 sp size; the others use the default text size.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.net.rennerex.music.android.ui.theme.textPrimary

/**
 * 扫码页面中复用的可组合内容：返回图标与各按钮的内容
 */
internal object ComposableSingletonsQRCodeScanScreen {

    val backIcon: @Composable (() -> Unit) = @Composable {
        // The explicit textPrimary tint differs from the privacy screen's back icon, which uses
        // the default icon tint.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = textPrimary
        )
    }

    val scanQrButtonContent: @Composable (RowScope.() -> Unit) =
        @Composable {
            // The null content description keeps the icon silent for accessibility, so only the
            // label beside it describes the action.
            Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("扫描二维码", fontSize = 16.sp)
        }

    val albumButtonContent: @Composable (RowScope.() -> Unit) =
        @Composable {
            Icon(Icons.Filled.PhotoLibrary, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("从相册选择", fontSize = 16.sp)
        }

    /**
     * The cancel, confirm and back-to-login lambdas hold only text, with no icon or spacer.
     */
    val cancelText: @Composable (RowScope.() -> Unit) = @Composable { Text("取消") }

    val confirmLoginText: @Composable (RowScope.() -> Unit) =
        @Composable { Text("确认登录") }

    val backToLoginText: @Composable (RowScope.() -> Unit) =
        @Composable { Text("返回登录") }

    /**
     * This uses the same Refresh icon and 8 dp gap as the privacy screen's retry button, but with
     * a different label.
     */
    val rescanButtonContent: @Composable (RowScope.() -> Unit) =
        @Composable {
            Icon(Icons.Filled.Refresh, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("重新扫码")
        }
}
