/*
 * Empties the home and discover in-memory list caches in one call.
 */
package cn.net.rennerex.music.android.data.cache

/**
 * 清除所有数据缓存
 */
fun clearAllDataCaches() {
    HomeDataManager.clearAll()
    DiscoverDataManager.clearAll()
}
