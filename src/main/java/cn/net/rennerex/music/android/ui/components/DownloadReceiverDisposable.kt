/*
 * Returned from a Compose DisposableEffect so that leaving composition unregisters the held
 * UpdateDownloadReceiver from the held Context.
 */
package cn.net.rennerex.music.android.ui.components

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * Wrapper for receiver disposal
 */
internal class DownloadReceiverDisposable(
    private val context: Context,
    private val receiver: UpdateDownloadReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
