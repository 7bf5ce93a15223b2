package cn.net.rennerex.music.android.ui.screens

/**
 * Gives every item the same null result, so none are distinguished.
 */
public object HomeScreenNullContentType : (Any?) -> Any? {
  public override fun invoke(item: Any?): Any? = null
}
