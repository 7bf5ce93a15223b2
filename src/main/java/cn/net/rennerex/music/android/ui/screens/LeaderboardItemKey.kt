/*
 * Adapts a key function of index and user into the index-only key lambda a lazy list expects,
 * looking the user up in items.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.LeaderboardUser

class LeaderboardItemKey(
    private val key: (
        Int,
        LeaderboardUser
    ) -> Any,
    private val items: List<LeaderboardUser>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
