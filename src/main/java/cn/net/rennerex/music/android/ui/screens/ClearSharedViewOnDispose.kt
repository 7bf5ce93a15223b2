/*
 * Compose effect result whose dispose step clears whatever SharedViewData currently holds.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import cn.net.rennerex.music.android.data.preferences.SharedViewData

class ClearSharedViewOnDispose : DisposableEffectResult {
    override fun dispose() {
        SharedViewData.clear()
    }
}
