/*
 * Holds at most one pending scan-login code from a deep link: setPendingCode stores it and raises
 * hasPendingCode, and consumePendingCode returns it and clears both, so each code is read once.
 */
package cn.net.rennerex.music.android

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 二维码登录 Deep Link 处理器
 * 保存待处理的二维码登录码
 */
object QRCodeDeepLinkHandler {
    
    /**
     * Only the flag is observable; the code itself is read through consumePendingCode.
     */
    private var pendingLoginCode: String? = null

    /** 是否有待处理的登录码（导航据此打开扫码页，由扫码页消费） */
    private val _hasPendingCode = MutableStateFlow(false)
    val hasPendingCode: StateFlow<Boolean> = _hasPendingCode
    
    /**
     * 设置待处理的二维码登录码
     */
    fun setPendingCode(code: String) {
        // A new code replaces one that has not been consumed.
        pendingLoginCode = code
        _hasPendingCode.value = true
    }
    
    /**
     * 获取并清除待处理的登录码
     */
    fun consumePendingCode(): String? {
        val code = pendingLoginCode
        pendingLoginCode = null
        _hasPendingCode.value = false
        return code
    }
}
