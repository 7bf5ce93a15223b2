/*
 * Gives every row of the lazy list the same content type by always returning null.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.Music

class PlaylistItemContentType(
    private val items: List<Music>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
