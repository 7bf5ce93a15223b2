/*
 * Ignores its argument and always returns null as the key.
 */
package cn.net.rennerex.music.android.ui.screens

internal fun SongListItemsNullKey(item: Any?): Nothing? {
    return null
}
