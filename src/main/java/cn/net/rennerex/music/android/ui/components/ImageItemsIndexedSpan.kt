package cn.net.rennerex.music.android.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Span lookup for the indexed image grid items: applies the caller's span lambda to the scope,
 * the index and the image at that index.
 */
class ImageItemsIndexedSpan(
    private val span: (
        LazyGridItemSpanScope,
        Int,
        GalleryImage,
    ) -> GridItemSpan,
    private val items: List<GalleryImage>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span scope is passed through so the caller's lambda can read values such as maxLineSpan,
     * for example to make an item full width.
     */
    override fun invoke(
        spanScope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(spanScope, index, items[index])
}
