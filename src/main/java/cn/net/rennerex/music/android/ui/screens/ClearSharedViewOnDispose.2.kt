package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import cn.net.rennerex.music.android.data.preferences.SharedViewData

/**
 * dispose runs when the owning DisposableEffect leaves composition or its keys change.
 */
class ClearSharedViewOnDispose : DisposableEffectResult {
    override fun dispose() {
        SharedViewData.clear()
    }
}
