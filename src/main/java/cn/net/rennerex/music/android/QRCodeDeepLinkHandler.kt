package cn.net.rennerex.music.android

/**
 * 二维码登录 Deep Link 处理器
 * 保存待处理的二维码登录码
 */
object QRCodeDeepLinkHandler {
    
    private var pendingLoginCode: String? = null
    
    /**
     * 设置待处理的二维码登录码
     */
    fun setPendingCode(code: String) {
        pendingLoginCode = code
    }
    
    /**
     * 获取并清除待处理的登录码
     */
    fun consumePendingCode(): String? {
        // Read then clear, so each code is returned once; later calls get null.
        val code = pendingLoginCode
        pendingLoginCode = null
        return code
    }
}
