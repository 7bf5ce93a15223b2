/*
 * Callback for an index and an offset that does nothing.
 */
package cn.net.rennerex.music.android.ui.screens

internal object NoOpIntInt : (Int, Int) -> Unit {
    override operator fun invoke(firstVisibleIndex: Int, firstVisibleOffset: Int) {
    }
}
