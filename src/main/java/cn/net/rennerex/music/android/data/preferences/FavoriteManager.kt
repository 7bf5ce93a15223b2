/*
 * Keeps the known favorite song ids in a StateFlow and changes the set only after the server
 * accepts a change. toggleFavorite picks add or remove from the cached state, so an id never
 * loaded is first added.
 */
package cn.net.rennerex.music.android.data.preferences

import cn.net.rennerex.music.android.data.api.ApiService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 歌曲收藏状态管理器
 *
 * 内存中缓存已知的收藏歌曲ID，收藏/取消收藏与批量检查都经由 ApiService。
 * 登录/登出时由 CacheManager 清空，防止跨用户数据残留。
 */
object FavoriteManager {

    private val _favoriteIds = MutableStateFlow<Set<Int>>(emptySet())
    val favoriteIds: StateFlow<Set<Int>> = _favoriteIds.asStateFlow()

    /** 清空收藏状态缓存 */
    fun clearCache() {
        _favoriteIds.value = emptySet()
    }

    fun isFavorite(musicId: Int): Boolean = musicId in _favoriteIds.value

    /** 切换收藏状态，成功时返回新的状态 */
    suspend fun toggleFavorite(musicId: Int): Result<Boolean> {
        val target = !isFavorite(musicId)
        val result = if (target) ApiService.addFavorite(musicId) else ApiService.removeFavorite(musicId)
        return result.map {
            _favoriteIds.update { if (target) it + musicId else it - musicId }
            target
        }
    }

    /** 向服务器批量检查这些歌曲的收藏状态；失败时保留原缓存，检查期间本地已切换过时以本地为准 */
    suspend fun refresh(musicIds: List<Int>) {
        if (musicIds.isEmpty()) return
        val before = _favoriteIds.value
        // The set is replaced only if nothing changed it since before was read, so a toggle
        // finishing during the check wins; example: before {1,2}, checking [2,3] with
        // {2:false,3:true} gives {1,3}.
        ApiService.checkFavorites(musicIds).onSuccess { map ->
            _favoriteIds.compareAndSet(before, before - musicIds.toSet() + map.filterValues { it }.keys)
        }
    }
}
