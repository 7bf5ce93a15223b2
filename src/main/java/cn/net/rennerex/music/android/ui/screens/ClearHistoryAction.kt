/*
 * Suspend action that asks ApiService to clear the play history, then sets the shared history
 * state to an empty list so anything reading it recomposes.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.PlayHistoryItem

class ClearHistoryAction(private val history: MutableState<List<PlayHistoryItem>>) {
    // 请求服务端清空播放历史，无论结果如何都清空本地列表
    suspend operator fun invoke() {
        ApiService.clearHistory()
        history.value = emptyList()
    }
}
