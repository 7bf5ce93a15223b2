package cn.net.rennerex.music.android.ui.components

import android.content.Context

/**
 * Loads all images via [queryAllImages].
 */
suspend fun suspendQueryAllImages(context: Context): List<GalleryImage> = queryAllImages(context)
