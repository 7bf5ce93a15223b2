package cn.net.rennerex.music.android

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Deep Link 处理器
 *
 * 保存待处理的 Deep Link 数据，供 Compose 层读取
 */
object DeepLinkHandler {
    
    /**
     * Only the latest link is kept: a new one replaces an unconsumed one, and setting an equal
     * value again emits nothing.
     */
    private val _pendingDeepLink = MutableStateFlow<DeepLinkData?>(null)
    val pendingDeepLink: StateFlow<DeepLinkData?> = _pendingDeepLink
    
    /**
     * 设置待处理的 Deep Link
     */
    fun setPendingDeepLink(data: DeepLinkData) {
        _pendingDeepLink.value = data
    }
    
    /**
     * 消费待处理的 Deep Link（处理完成后调用）
     */
    fun consumePendingDeepLink() {
        // Call once handled, or collectors see the same link again.
        _pendingDeepLink.value = null
    }
}
