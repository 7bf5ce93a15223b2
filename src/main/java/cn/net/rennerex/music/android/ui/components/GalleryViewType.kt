/*
 * Names the two views a gallery screen can be in: the image list or a preview.
 */
package cn.net.rennerex.music.android.ui.components

enum class GalleryViewType {
    IMAGES,
    PREVIEW
}
