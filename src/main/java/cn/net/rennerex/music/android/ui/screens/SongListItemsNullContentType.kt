/*
 * Ignores its argument and always returns null as the content type.
 */
package cn.net.rennerex.music.android.ui.screens

internal fun SongListItemsNullContentType(item: Any?): Nothing? {
    return null
}
