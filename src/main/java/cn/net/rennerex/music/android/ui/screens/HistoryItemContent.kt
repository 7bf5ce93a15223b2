/*
 * Draws one row of a lazy play-history list. invoke reads the entry at index from items and passes
 * it to HistoryRow with a flag for the last row and a click handler. The handler builds a Music
 * from the entry's fields and sends it to MusicPlayer.instance.playMusic.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.PlayHistoryItem
import cn.net.rennerex.music.android.player.MusicPlayer

class HistoryItemContent(
    private val items: List<PlayHistoryItem>,
    private val history: MutableState<List<PlayHistoryItem>>
) {
    @Composable

    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The last-row flag compares against history.value, not items, so it is right only while
        // both lists have the same length; with three entries, only index 2 is last.
        val isLast = index == history.value.lastIndex

        HistoryRow(
            item = item,
            isLast = isLast,
            onClick = remember(item) {
                {
                    // History entries carry no album or album id, so those fields stay null.
                    val music = Music(
                        id = item.music_id,
                        title = item.music_title,
                        artist = item.music_artist,
                        album = null,
                        album_id = null,
                        duration = item.music_duration,
                        cover = item.music_cover,
                        url = item.music_url
                    )
                    MusicPlayer.instance.playMusic(music)
                }
            }
        )
    }
}
