/*
 * Animates the pager to the page given at construction, suspending until the scroll finishes; the
 * coroutine scope argument is ignored.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

internal class SearchHomeScrollCoroutine(private val pagerState: PagerState, private val index: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pagerState.animateScrollToPage(index)
    }
}
