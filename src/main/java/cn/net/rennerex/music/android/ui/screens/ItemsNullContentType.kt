package cn.net.rennerex.music.android.ui.screens

/** Default content type for list items: every item has a null content type. */
object ItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Every item returns null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
