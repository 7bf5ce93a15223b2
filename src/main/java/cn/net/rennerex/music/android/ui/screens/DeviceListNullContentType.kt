/*
 * A content-type function that returns null for every item.
 */
package cn.net.rennerex.music.android.ui.screens

object DeviceListNullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
