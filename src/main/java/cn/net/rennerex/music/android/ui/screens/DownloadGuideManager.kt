/*
 * Stores two flags in a private "download_guide" SharedPreferences file, saying whether the guide
 * was shown and whether the user opted out. Together the flags decide whether the guide appears
 * again.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context
import android.content.SharedPreferences

/**
 * 引导提示管理器
 * 控制引导提示的展示逻辑
 */
class DownloadGuideManager(private val context: Context) {

    companion object {
        private const val KEY_SHOWN_BEFORE = "shown_before"
        private const val KEY_DONT_SHOW_AGAIN = "dont_show_again"
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("download_guide", Context.MODE_PRIVATE)

    /**
     * 是否已经展示过引导提示
     */
    fun hasShownBefore(): Boolean {
        return prefs.getBoolean(KEY_SHOWN_BEFORE, false)
    }

    /**
     * 是否应该显示引导提示
     * 未展示过，或用户未选择"不再显示"时返回 true
     */
    fun shouldShowGuide(): Boolean {
        // True unless both flags are set, so opting out before markAsShown has no effect:
        // shown=false with dontShow=true still returns true.
        return !hasShownBefore() || !prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)
    }

    /**
     * 标记已展示过引导提示
     */
    fun markAsShown() {
        prefs.edit().putBoolean(KEY_SHOWN_BEFORE, true).apply()
    }

    /**
     * 设置不再显示引导提示
     */
    fun setDontShowAgain() {
        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply()
    }

    /**
     * 重置状态
     */
    fun reset() {
        // Removes both flags, so shouldShowGuide returns true again.
        prefs.edit().clear().apply()
    }
}
