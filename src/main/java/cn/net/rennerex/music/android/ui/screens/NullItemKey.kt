package cn.net.rennerex.music.android.ui.screens

// Default item key/contentType: always null.
internal object NullItemKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same null value.
     */
    override fun invoke(item: Any?): Any? = null
}
