/*
 * Holds one value together with the time of its last set. get returns the value only while its age
 * is within ttlMillis. An expired value stays stored until it is replaced or cleared.
 */
package cn.net.rennerex.music.android.data.cache

/**
 * 通用内存缓存容器
 * 提供带 TTL 的内存缓存功能
 */
class MemoryCache<T>(
    private val ttlMillis: Long = DEFAULT_TTL
) {
    @Volatile
    private var cached: T? = null

    @Volatile
    private var timestamp: Long = 0L

    fun get(): T? {
        if (isValid()) {
            return cached
        }
        return null
    }

    fun set(value: T) {
        cached = value
        timestamp = System.currentTimeMillis()
    }

    fun isValid(): Boolean {
        // The check is inclusive. A value set at time t is still valid at t+300000 and expires at
        // t+300001.
        return cached != null && System.currentTimeMillis() - timestamp <= ttlMillis
    }

    fun clear() {
        cached = null
        timestamp = 0L
    }

    companion object {
        /** 默认缓存时间（毫秒）：5 分钟 */
        const val DEFAULT_TTL = 300_000L
    }
}
