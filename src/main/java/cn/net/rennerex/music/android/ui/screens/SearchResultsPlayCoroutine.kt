/*
 * Starts playback for a tapped search result by fetching the track's details, playing that single
 * track if the fetch works, then opening the player screen.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.SearchItem
import cn.net.rennerex.music.android.player.MusicPlayer

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope

internal class SearchResultsPlayCoroutine(private val item: SearchItem, private val onNavigateToPlayer: () -> Unit, private val musicList: List<SearchItem>, private val index: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val musicDetail = ApiService.getMusicDetail(item.id)
        if (musicDetail.isSuccess) {
            // A one-track playlist starting at position 0, so only the fetched song plays.
            MusicPlayer.getInstance().setPlaylist(listOf(musicDetail.getOrThrow()), 0)
            onNavigateToPlayer()
        }
        // Detail lookup failed: play the search results as a playlist instead
        if (musicDetail.exceptionOrNull() != null) {
            val collection = ArrayList<Music>(musicList.size)
            for (searchItem in musicList) {
                // Each result becomes a Music with a missing artist turned into empty text and a
                // missing duration into 0; with five results and index 2, playback starts on the
                // third.
                collection.add(Music(searchItem.id, searchItem.title, searchItem.artist ?: "", null, null, searchItem.duration ?: 0, searchItem.cover, "", searchItem.play_count))
            }
            MusicPlayer.getInstance().setPlaylist(collection, index)
            onNavigateToPlayer()
        }
    }
}
