package cn.net.rennerex.music.android.ui.screens

// ========== 扫码状态 ==========
enum class ScanState {
    /**
     * ERROR is also the state set when a gallery image yields no QR code.
     */
    READY, SCANNING, PARSING, WAITING_CONFIRM, CONFIRMING, SUCCESS, ERROR
}
