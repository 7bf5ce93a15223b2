/*
 * Renders one in-progress download row from items[index], with a cancel callback tied to that
 * download's state.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

@Composable
internal fun LazyItemScope.SongListDownloadingItemContent(
    items: List<MusicDownloadManager.DownloadState>,
    index: Int
) {
    val state = items[index]

    // Keyed on state alone, so a new download state gets a fresh cancel callback.
    val cancelAction = remember(state) {
        SongListViewCancelAction(state)
    }
    DownloadingMusicItem(
        state = state,
        onCancel = cancelAction
    )
}
