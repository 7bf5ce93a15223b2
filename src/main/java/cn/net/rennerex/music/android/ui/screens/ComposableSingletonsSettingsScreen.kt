/*
 * Keeps the settings screen's back-arrow icon and a zero-height spacer as composable lambdas held
 * in an object, so each reference reuses one instance.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSettingsScreen {
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
    }
    /**
     * As a LazyItemScope extension, this can only be used as lazy list item content, where it
     * takes up no height.
     */
    internal val zeroHeightSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(0.dp)) }
}
