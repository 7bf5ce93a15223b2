/*
 * Lazily builds one shared Coil ImageLoader that caches images only in memory, sized with
 * maxSizePercent(0.1). Because the disk cache is disabled, images evicted from memory are
 * downloaded again. clearCache and getCacheMaxSize act only on a loader that already exists.
 */
package cn.net.rennerex.music.android.data.cache

import android.content.Context
import coil.ImageLoader
import coil.request.CachePolicy

/**
 * 图片缓存管理器（单例）
 * 管理 Coil 图片加载器和缓存配置
 */
object ImageCache {
    
    private var imageLoader: ImageLoader? = null
    
    /**
     * 创建或获取 ImageLoader（不启用磁盘缓存）
     */
    fun getOrCreateImageLoader(context: Context): ImageLoader {
        // Only the context from the first call is used to build the loader, and contexts passed
        // later are ignored.
        if (imageLoader == null) {
            imageLoader = ImageLoader.Builder(context)
                // 启用内存缓存
                .memoryCache {
                    coil.memory.MemoryCache.Builder(context)
                        .maxSizePercent(0.1)  // 占用可用内存的 10%
                        .build()
                }
                // 禁用磁盘缓存
                .diskCachePolicy(CachePolicy.DISABLED)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .networkCachePolicy(CachePolicy.ENABLED)
                // 启用交叉淡入淡出动画
                .crossfade(true)
                .build()
        }
        // The field was assigned in the branch above if it was null, so the assertion holds.
        return imageLoader!!
    }
    
    /**
     * 获取 ImageLoader（带默认缓存配置）
     */
    fun getImageLoader(context: Context): ImageLoader {
        return getOrCreateImageLoader(context)
    }
    
    /**
     * 清除图片内存缓存
     */
    fun clearCache() {
        imageLoader?.memoryCache?.clear()
    }
    
    /**
     * 获取内存缓存的最大容量
     */
    fun getCacheMaxSize(): Long {
        // Returns 0 before any loader has been created.
        return imageLoader?.memoryCache?.maxSize?.toLong() ?: 0
    }
}
