/*
 * Adapts a per-music content type function into one that takes a list index.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.Music

internal fun RecommendationTabContentType(
    contentType: (music: Music) -> Any?,
    items: List<Music>,
): (Int) -> Any? = { index ->
    contentType(items[index])
}
