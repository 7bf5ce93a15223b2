/*
 * Waits three seconds after each emitted page index, then animates the pager to the following
 * banner.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.pager.PagerState
import cn.net.rennerex.music.android.data.model.Banner
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class BannerCarouselCollector(
    private val banners: List<Banner>,
    private val pagerState: PagerState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        delay(3000)
        if (banners.isNotEmpty()) {
            // Modulo wraps the last page back to the first, e.g. index 4 with 5 banners goes to 0;
            // the empty check above avoids a modulo by zero.
            val next = (value + 1) % banners.size
            pagerState.animateScrollToPage(next)
        }
    }
}
