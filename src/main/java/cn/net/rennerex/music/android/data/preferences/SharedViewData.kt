/*
 * Holds one read-only data set, either favorites or play history of another user, in shared
 * mutable state that a page can read. Each setter clears the other list, so at most one list is
 * non-null.
 */
package cn.net.rennerex.music.android.data.preferences

import cn.net.rennerex.music.android.data.model.FavoriteItem
import cn.net.rennerex.music.android.data.model.PlayHistoryItem

/**
 * 共享页面数据容器
 * 保存只读展示用的收藏或播放历史数据
 */
object SharedViewData {
    var favorites: List<FavoriteItem>? = null
    var history: List<PlayHistoryItem>? = null
    var isReadOnly: Boolean = false
    var viewTitle: String = ""
    var targetUserId: Int? = null
    
    fun setFavorites(data: List<FavoriteItem>, ownerUserId: Int, title: String = "他的收藏") {
        favorites = data
        history = null
        isReadOnly = true
        viewTitle = title
        targetUserId = ownerUserId
    }
    
    fun setHistory(data: List<PlayHistoryItem>, ownerUserId: Int, title: String = "播放历史") {
        history = data
        favorites = null
        isReadOnly = true
        viewTitle = title
        targetUserId = ownerUserId
    }
    
    /**
     * Sets everything back to the empty state, including isReadOnly false.
     */
    fun clear() {
        favorites = null
        history = null
        isReadOnly = false
        viewTitle = ""
        targetUserId = null
    }
}
