/*
 * Requests hot searches with a count of 20. On success the returned list replaces hotSearches. On
 * failure only the exception message, which may be null, goes to hotSearchError, and the list is
 * left unchanged.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.HotSearchItem

internal suspend fun loadHotSearches(
    hotSearches: MutableState<List<HotSearchItem>>,
    hotSearchError: MutableState<String?>
) {
    ApiService.getHotSearches(20)
        .onSuccess { list ->
            hotSearches.value = list
        }
        .onFailure { e ->
            setHotSearchError(hotSearchError, e.message)
        }
}
