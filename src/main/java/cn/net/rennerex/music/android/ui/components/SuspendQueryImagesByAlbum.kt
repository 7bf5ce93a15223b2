package cn.net.rennerex.music.android.ui.components

import android.content.Context

/**
 * Loads the images of the given album via [queryImagesByAlbum].
 */
suspend fun suspendQueryImagesByAlbum(context: Context, album: Album): List<GalleryImage> =
    queryImagesByAlbum(context, album)
