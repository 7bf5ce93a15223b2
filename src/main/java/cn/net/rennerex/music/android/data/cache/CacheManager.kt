/*
 * Groups the app's cache-clearing calls by scope. User-level clearing resets favorite state,
 * shared view data and the in-memory list data. Full clearing does the same and then also empties
 * the image cache.
 */
package cn.net.rennerex.music.android.data.cache

import cn.net.rennerex.music.android.data.preferences.FavoriteManager
import cn.net.rennerex.music.android.data.preferences.SharedViewData

/**
 * 缓存管理器 - 统一入口
 * 功能：
 * 1. 收藏状态缓存
 * 2. 图片缓存
 * 3. 列表数据缓存（内存）
 */
object CacheManager {

    /**
     * 清除用户相关的缓存
     * - 收藏状态缓存
     * - 共享视图数据
     * - 数据缓存
     */
    fun clearUserCaches() {
        FavoriteManager.clearCache()
        SharedViewData.clear()
        clearAllDataCaches()
    }

    /**
     * 清除所有缓存（包括图片缓存）
     * - 收藏状态缓存
     * - 共享视图数据
     * - 数据缓存
     * - 图片缓存
     */
    fun clearAllCaches() {
        // Runs the same three steps as clearUserCaches, then clears the image cache.
        FavoriteManager.clearCache()
        SharedViewData.clear()
        clearAllDataCaches()
        ImageCache.clearCache()
    }
    
    /**
     * 清除图片缓存
     */
    fun clearImageCache() {
        ImageCache.clearCache()
    }
    
    /**
     * 清除收藏缓存
     */
    fun clearFavoriteCache() {
        FavoriteManager.clearCache()
    }
    
    /**
     * 获取缓存统计信息
     */
    fun getCacheInfo(): CacheInfo {
        // Only the image cache's configured maximum size is reported.
        return CacheInfo(
            imageCacheMaxSize = ImageCache.getCacheMaxSize()
        )
    }
    
    data class CacheInfo(
        val imageCacheMaxSize: Long
    )
}
