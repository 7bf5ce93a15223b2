/*
 * Adapts a per-music key function into one that takes a list index.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.Music

internal fun RecommendationTabKey(
    key: (music: Music) -> Any?,
    items: List<Music>,
): (Int) -> Any? = { index ->
    key(items[index])
}
