/*
 * Top-level composable lambdas that MediaPicker dialogs share as slot content, each drawing a
 * single Text or Icon. Because each is a property initialized once, every dialog passes the same
 * lambda instance rather than building a new one on each recomposition. Lambdas with a RowScope
 * receiver fit slots whose content runs inside a Row, such as Material 3 button content; the plain
 * ones fit slots typed () -> Unit.
 */
package cn.net.rennerex.music.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared content lambdas for the MediaPicker dialogs. */

internal val insufficientPermissionText: @Composable () -> Unit = { Text("\u6743\u9650\u4e0d\u8db3") }

/**
 * The null contentDescription makes accessibility services skip the icon, and without a tint it
 * takes the surrounding LocalContentColor.
 */
internal val errorIconInDialog: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Error, contentDescription = null) }

/**
 * This has no RowScope receiver, so it cannot be passed where a RowScope.() -> Unit is required.
 */
internal val tipTextInDialog: @Composable () -> Unit = { Text("\u63d0\u793a") }

/**
 * The RowScope receiver is never used in the body and exists only so the lambda matches the button
 * content type.
 */
internal val confirmTextInDialog: @Composable RowScope.() -> Unit = { Text("\u786e\u5b9a") }

internal val grantPermissionText: @Composable RowScope.() -> Unit = { Text("\u6388\u4e88\u6743\u9650") }

internal val cancelTextInDialog: @Composable RowScope.() -> Unit = { Text("\u53d6\u6d88") }

/**
 * The tint is read from MaterialTheme when composed, so it follows whichever theme wraps the
 * dialog.
 */
internal val cameraIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.CameraAlt, contentDescription = null, tint = MaterialTheme.colorScheme.primary) }

internal val cameraPermissionNeededText: @Composable () -> Unit = { Text("\u9700\u8981\u76f8\u673a\u6743\u9650") }

internal val cameraPermissionMessage: @Composable () -> Unit = { Text("\u76f8\u673a\u6743\u9650\u7528\u4e8e\u62cd\u6444\u5934\u50cf\u7167\u7247\u3002\u8bf7\u6388\u4e88\u6743\u9650\u4ee5\u7ee7\u7eed\u4f7f\u7528\u3002") }

internal val cancelText: @Composable RowScope.() -> Unit = { Text("\u53d6\u6d88") }

/**
 * Tinted with the theme's error color, unlike errorIcon, which keeps the ambient content color.
 */
internal val warningIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Warning, contentDescription = null, tint = MaterialTheme.colorScheme.error) }

/** Cancel label drawn in the on-surface-variant color. */
internal val cancelTextVariant: @Composable RowScope.() -> Unit = { Text("\u53d6\u6d88", color = MaterialTheme.colorScheme.onSurfaceVariant) }

internal val goSettingsText: @Composable RowScope.() -> Unit = { Text("\u53bb\u8bbe\u7f6e") }

internal val errorIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Error, contentDescription = null) }

internal val tipText: @Composable () -> Unit = { Text("\u63d0\u793a") }

internal val confirmText: @Composable RowScope.() -> Unit = { Text("\u786e\u5b9a") }
