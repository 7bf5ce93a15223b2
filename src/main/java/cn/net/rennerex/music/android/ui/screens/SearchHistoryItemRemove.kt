/*
 * Binds one keyword to the remove callback, yielding a no-argument handler for that entry.
 */
package cn.net.rennerex.music.android.ui.screens

internal class SearchHistoryItemRemove(
    private val onRemoveItem: (String) -> Unit,
    private val keyword: String,
) : () -> Unit {
    override fun invoke() = onRemoveItem(keyword)
}
