package cn.net.rennerex.music.android.ui.components

import android.content.Context

/**
 * Loads the albums via [queryAlbums].
 */
suspend fun suspendQueryAlbums(context: Context): List<Album> = queryAlbums(context)
