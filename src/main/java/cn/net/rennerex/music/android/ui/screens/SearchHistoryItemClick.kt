/*
 * Binds one keyword to a string callback, yielding a no-argument click handler.
 */
package cn.net.rennerex.music.android.ui.screens

/** 点击历史记录项时以其关键词回调 */
internal class SearchHistoryItemClick(
    private val onItemClick: (String) -> Unit,
    private val keyword: String,
) : () -> Unit {
    override fun invoke() = onItemClick(keyword)
}
