/*
 * Renders one downloaded track row: it takes the entry at index and gives DownloadedMusicItem play
 * and delete callbacks built from that entry.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

@Composable
internal fun LazyItemScope.SongListDownloadedItemContent(
    items: List<MusicDownloadManager.DownloadedMusic>,
    index: Int,
    downloadedList: List<MusicDownloadManager.DownloadedMusic>,
    onNavigateToPlayer: () -> Unit,
    onShowDelete: (Int) -> Unit
) {
    val music = items[index]

    // Remembered so the same callback is reused across recompositions; it is rebuilt only when the
    // list, the track or the navigation callback changes.
    val playAction = remember(downloadedList, music, onNavigateToPlayer) {
        SongListViewPlayAction(downloadedList, onNavigateToPlayer, music)
    }
    val deleteAction = remember(onShowDelete, music) {
        SongListViewDeleteAction(onShowDelete, music)
    }
    DownloadedMusicItem(
        music = music,
        onPlay = playAction,
        onDelete = deleteAction
    )
}
