/*
 * Stateless contentType function that ignores the item it is given and always answers null.
 */
package cn.net.rennerex.music.android.ui.screens

/**
 * Default content type returns null for every playlist, so all items share one type.
 */
private object DailyRecRowItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
