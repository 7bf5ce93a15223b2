/*
 * Coroutine body that animates the list back to its first item and ignores its scope argument.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class ScrollToTop(private val listState: LazyListState) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope): Unit = listState.animateScrollToItem(0)
}
