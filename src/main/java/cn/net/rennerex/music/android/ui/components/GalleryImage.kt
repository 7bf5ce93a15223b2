/*
 * A picked gallery image: its content Uri, display name, date added, size, pixel dimensions and
 * album name.
 */
package cn.net.rennerex.music.android.ui.components

import android.net.Uri

data class GalleryImage(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val dateAdded: Long,
    val size: Long,
    val width: Int,
    val height: Int,
    val albumName: String
)
