package cn.net.rennerex.music.android.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Per-item content of the image grid in [ImageGridContent].
 *
 * The composable body runs in an extension-scope context (`LazyGridItemScope.()`), so this class
 * uses `operator fun invoke(...)` with a scope receiver of type [LazyGridItemScope].
 */
class ImageGridItemContent(
    private val items: List<GalleryImage>,
    private val selectedImages: List<GalleryImage>,
    private val isFull: Boolean,
    private val onImageClick: (GalleryImage) -> Unit,
    private val onImageSelect: (GalleryImage) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val galleryImage = items[index]
        // -1 means not selected. Otherwise the badge shows the 1-based order, e.g. the third
        // selected image (i = 2) shows 3.
        var selectionIndex = -1
        for ((i, img) in selectedImages.withIndex()) {
            if (img.id == galleryImage.id) {
                selectionIndex = i
                // The first match wins, so duplicate ids in the selection show the earliest
                // position.
                break
            }
        }
        val isSelected = selectionIndex >= 0
        ImageGridItem(
            galleryImage,
            isSelected,
            if (isSelected) selectionIndex + 1 else null,
            isFull,
            { onImageClick(galleryImage) },
            {
                // When the selection is full, only already selected images can be toggled
                if (isSelected || !isFull) {
                    onImageSelect(galleryImage)
                }
            },
        )
    }
}
