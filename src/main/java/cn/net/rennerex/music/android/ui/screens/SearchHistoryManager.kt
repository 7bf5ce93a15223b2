/*
 * Stores recent search keywords, newest first, as one "|"-joined string under a single key in
 * private SharedPreferences. Every change reads the list through getHistory, edits it in memory
 * and writes the whole string back with apply.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context
import android.content.SharedPreferences

/**
 * 搜索历史管理器 - 使用SharedPreferences存储
 * 最多保存20条搜索历史
 */
class SearchHistoryManager(private val context: Context) {
    
    companion object {
        private const val KEY_HISTORY = "search_history_list"
        /**
         * Enforced only in addToHistory, where a 21st entry drops the oldest one.
         */
        private const val MAX_HISTORY_SIZE = 20
    }
    
    private val prefs: SharedPreferences = context.getSharedPreferences("search_history", Context.MODE_PRIVATE)
    
    /**
     * 获取所有搜索历史
     */
    fun getHistory(): List<String> {
        val historyStr = prefs.getString(KEY_HISTORY, "") ?: ""
        return if (historyStr.isEmpty()) {
            emptyList()
        } else {
            // Blank pieces are dropped, so "rock||jazz" reads back as [rock, jazz].
            historyStr.split("|").filter { it.isNotBlank() }
        }
    }
    
    /**
     * 添加搜索记录
     * 如果已存在相同记录，则移到最前面
     */
    fun addToHistory(keyword: String) {
        if (keyword.isBlank()) return
        
        // The keyword is trimmed for both removal and insertion, so adding " jazz " to [rock,
        // jazz] gives [jazz, rock].
        val currentHistory = getHistory().toMutableList()
        
        // 如果已存在，先移除旧的位置
        currentHistory.remove(keyword.trim())
        
        // 添加到第一位
        currentHistory.add(0, keyword.trim())
        
        // 限制最大数量
        val limitedHistory = currentHistory.take(MAX_HISTORY_SIZE)
        
        // 保存到SharedPreferences
        val historyStr = limitedHistory.joinToString("|")
        prefs.edit().putString(KEY_HISTORY, historyStr).apply()
    }
    
    /**
     * 清空所有搜索历史
     */
    fun clearHistory() {
        prefs.edit().remove(KEY_HISTORY).apply()
    }
    
    /**
     * 删除单条历史记录
     */
    fun removeFromHistory(keyword: String) {
        val currentHistory = getHistory().toMutableList()
        // Matches the exact untrimmed string and removes only the first equal entry.
        currentHistory.remove(keyword)
        val historyStr = currentHistory.joinToString("|")
        prefs.edit().putString(KEY_HISTORY, historyStr).apply()
    }
}
