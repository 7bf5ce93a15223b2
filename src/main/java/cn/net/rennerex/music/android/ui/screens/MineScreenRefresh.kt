/*
 * Increments the refresh trigger so observers reload, waits 800 ms, then clears the refreshing
 * flag and resets the pull distance to zero.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 执行刷新逻辑：触发 UI 刷新，延时后重置状态 */
internal suspend fun refreshMineScreen(
    refreshTrigger: MutableState<Int>, isRefreshing: MutableState<Boolean>,
    pullDistance: MutableFloatState
) {
    refreshTrigger.value += 1
    delay(800)
    isRefreshing.value = false
    pullDistance.floatValue = 0f
}
