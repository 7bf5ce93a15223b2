/*
 * Loads the discover-page lists (rank, albums and playlists) from ApiService and keeps the last
 * successful result of each in its own MemoryCache. Each suspend getter always makes the network
 * call and returns its Result unchanged. The matching getCached method returns whatever that cache
 * currently holds, without touching the network.
 */
package cn.net.rennerex.music.android.data.cache

import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.Album
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.Playlist

/**
 * 发现页数据缓存管理器
 * 缓存排行榜、专辑列表、歌单列表等数据
 */
object DiscoverDataManager {
    
    // 排行榜缓存
    private val rankListCache = MemoryCache<List<Music>>()
    
    /**
     * 获取音乐排行榜
     */
    suspend fun getRankList(): Result<List<Music>> {
        val result = ApiService.getMusicRank(100)
        // A failed fetch leaves the earlier cached list in place, so cached data can outlive a
        // later error.
        if (result.isSuccess) {
            rankListCache.set(result.getOrThrow())
        }
        return result
    }
    
    /**
     * 获取缓存的排行榜数据
     */
    fun getCachedRankList(): List<Music>? {
        return rankListCache.get()
    }
    
    // 专辑列表缓存
    private val albumListCache = MemoryCache<List<Album>>()
    
    /**
     * 获取专辑列表（用于发现页显示）
     */
    suspend fun getAlbumList(): Result<List<Album>> {
        // Only the page's list is kept. map transforms only a success, so a failure passes through
        // with its original exception.
        val result = ApiService.getAlbumList(pageSize = 50).map { it.list }
        if (result.isSuccess) {
            albumListCache.set(result.getOrThrow())
        }
        return result
    }
    
    /**
     * 获取缓存的专辑列表数据
     */
    fun getCachedAlbumList(): List<Album>? {
        return albumListCache.get()
    }
    
    // 歌单列表缓存
    private val playlistListCache = MemoryCache<List<Playlist>>()
    
    /**
     * 获取歌单列表（用于发现页显示）
     */
    suspend fun getPlaylistList(): Result<List<Playlist>> {
        // Follows the same pattern as the album list: one page of up to 50 items, and failures are
        // not cached.
        val result = ApiService.getPlaylistList(pageSize = 50).map { it.list }
        if (result.isSuccess) {
            playlistListCache.set(result.getOrThrow())
        }
        return result
    }
    
    /**
     * 获取缓存的歌单列表数据
     */
    fun getCachedPlaylistList(): List<Playlist>? {
        return playlistListCache.get()
    }
    
    /**
     * 清除所有缓存
     */
    fun clearAll() {
        // Called through clearAllDataCaches, so user-level and full cache clears both empty all
        // three lists.
        rankListCache.clear()
        albumListCache.clear()
        playlistListCache.clear()
    }
}
