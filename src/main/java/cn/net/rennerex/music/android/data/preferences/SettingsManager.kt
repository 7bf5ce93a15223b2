/*
 * Keeps app settings in one private SharedPreferences file and mirrors three of them in StateFlows
 * that the UI can observe. Methods that touch prefs expect init to have run first. init opens the
 * file once and wipes it if the stored data version differs or a write/read probe fails, then
 * loads saved values into the flows. Setters update the flow first, then write the value together
 * with the version stamp, and reset everything if the write throws. Reads go through safe helpers
 * that set a corruption flag on the first exception, so later reads return defaults until the flag
 * is cleared.
 */
package cn.net.rennerex.music.android.data.preferences

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 设置管理器
 * 统一管理应用设置，使用安全的读取方法避免崩溃
 */
object SettingsManager {
    private const val PREFS_NAME = "rennerex_music_settings"
    private const val TAG = "SettingsManager"
    /**
     * Every setter writes this key next to its value, so the stored file always carries the
     * current version; init compares it with DATA_VERSION to decide whether to wipe.
     */
    private const val KEY_DATA_VERSION = "data_version"
    
    // 设置键常量
    object Keys {
        const val SHOW_NOTIFICATION_PROGRESS = "show_notification_progress"
        const val IGNORED_VERSION = "ignored_version"
        const val PLAYER_DISK_STYLE = "player_disk_style"
        const val BOTTOM_NAV_STYLE = "bottom_nav_style"
    }
    
    // 默认值常量
    object Defaults {
        const val SHOW_NOTIFICATION_PROGRESS = true
        /**
         * Default styles are ordinals into the enums below (0 → CIRCLE_ROTATE, 0 → FLAT) and must
         * stay inside their entries, or the flow initializers throw.
         */
        const val PLAYER_DISK_STYLE = 0
        const val BOTTOM_NAV_STYLE = 0
    }
    
    // 数据版本号（用于检测数据结构是否变更）
    private const val DATA_VERSION = 1
    
    /**
     * Assigned only in init; calls that touch prefs before that throw and fall into their catch
     * blocks.
     */
    private lateinit var prefs: SharedPreferences
    
    // 数据损坏标记，置位后读取直接返回默认值
    private var isDataCorrupted = false
    
    // StateFlow 用于响应式 UI 更新
    private val _showNotificationProgress = MutableStateFlow(Defaults.SHOW_NOTIFICATION_PROGRESS)
    val showNotificationProgress: StateFlow<Boolean> = _showNotificationProgress.asStateFlow()
    
    private val _playerDiskStyle = MutableStateFlow(PlayerDiskStyle.entries[Defaults.PLAYER_DISK_STYLE])
    val playerDiskStyle: StateFlow<PlayerDiskStyle> = _playerDiskStyle.asStateFlow()
    
    private val _bottomNavStyle = MutableStateFlow(BottomNavStyle.entries[Defaults.BOTTOM_NAV_STYLE])
    val bottomNavStyle: StateFlow<BottomNavStyle> = _bottomNavStyle.asStateFlow()
    
    /**
     * 初始化设置管理器
     */
    fun init(context: Context) {
        // Repeated init calls do nothing, so the data is not validated again and the flows are not
        // reloaded.
        if (::prefs.isInitialized) return
        
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // 验证数据完整性
        if (!validateAndMigrateData()) {
            Log.w(TAG, "检测到数据损坏或版本变更，清除所有设置")
            clearAllSettings()
        }
        
        // 初始化 StateFlow 值
        _showNotificationProgress.value = safeGetBoolean(
            Keys.SHOW_NOTIFICATION_PROGRESS, 
            Defaults.SHOW_NOTIFICATION_PROGRESS
        )
        val savedStyleIndex = safeGetInt(Keys.PLAYER_DISK_STYLE, Defaults.PLAYER_DISK_STYLE)
        // A stored ordinal outside the enum range (e.g. 7 when indices are 0..5) falls back to
        // CIRCLE_ROTATE, which is the same as the default index 0.
        _playerDiskStyle.value = if (savedStyleIndex in PlayerDiskStyle.entries.indices) {
            PlayerDiskStyle.entries[savedStyleIndex]
        } else {
            PlayerDiskStyle.CIRCLE_ROTATE
        }
        val savedBottomNavIndex = safeGetInt(Keys.BOTTOM_NAV_STYLE, Defaults.BOTTOM_NAV_STYLE)
        _bottomNavStyle.value = if (savedBottomNavIndex in BottomNavStyle.entries.indices) {
            BottomNavStyle.entries[savedBottomNavIndex]
        } else {
            BottomNavStyle.FLAT
        }
    }
    
    /**
     * 验证数据完整性并处理版本迁移
     */
    private fun validateAndMigrateData(): Boolean {
        try {
            // 检查是否可以读取基本数据
            val savedVersion = prefs.getInt(KEY_DATA_VERSION, 0)
            
            // A new file, or one without the stamp, reads 0 here, which differs from 1, so the
            // first init on such a file wipes it and stamps it.
            if (savedVersion != DATA_VERSION) {
                Log.d(TAG, "数据版本不匹配: saved=$savedVersion, current=$DATA_VERSION")
                return false
            }
            
            // 测试读取和写入
            val testKey = ".__validation_test__"
            // apply() updates the in-memory map at once, so the read right after sees true; the
            // probe key is then removed so it is not kept.
            prefs.edit().putBoolean(testKey, true).apply()
            val testValue = prefs.getBoolean(testKey, false)
            prefs.edit().remove(testKey).apply()
            
            if (!testValue) {
                Log.w(TAG, "SharedPreferences写入/读取验证失败")
                return false
            }
            
            return true
            
        } catch (e: Exception) {
            Log.e(TAG, "数据验证异常", e)
            return false
        }
    }
    
    /**
     * 安全读取布尔值
     */
    private fun safeGetBoolean(key: String, default: Boolean): Boolean {
        if (isDataCorrupted) return default
        // A stored value of another type makes getBoolean throw ClassCastException, which flags
        // the data as corrupted and returns the default.
        return try {
            prefs.getBoolean(key, default)
        } catch (e: Exception) {
            Log.e(TAG, "读取布尔值失败: $key", e)
            isDataCorrupted = true
            default
        }
    }
    
    /**
     * 安全读取整数值
     */
    private fun safeGetInt(key: String, default: Int): Int {
        if (isDataCorrupted) return default
        return try {
            prefs.getInt(key, default)
        } catch (e: Exception) {
            Log.e(TAG, "读取整数值失败: $key", e)
            isDataCorrupted = true
            default
        }
    }
    
    /**
     * 清除所有设置
     */
    private fun clearAllSettings() {
        try {
            // Clearing and re-stamping use two editors applied in order. The version is rewritten
            // so the next init does not treat the now-empty file as outdated.
            prefs.edit().clear().apply()
            // 设置新的版本号
            prefs.edit().putInt(KEY_DATA_VERSION, DATA_VERSION).apply()
            isDataCorrupted = false
            
            // 重置 StateFlow 为默认值
            _showNotificationProgress.value = Defaults.SHOW_NOTIFICATION_PROGRESS
            _playerDiskStyle.value = PlayerDiskStyle.entries[Defaults.PLAYER_DISK_STYLE]
            _bottomNavStyle.value = BottomNavStyle.entries[Defaults.BOTTOM_NAV_STYLE]
            
            Log.d(TAG, "设置已重置为默认值")
        } catch (e: Exception) {
            Log.e(TAG, "清除设置失败", e)
        }
    }
    
    /**
     * 重置损坏标记
     */
    fun resetCorruptionFlag() {
        // Lets the safe readers use prefs again without wiping any data.
        isDataCorrupted = false
    }
    
    // ========== 通知设置 ==========
    
    /**
     * 设置是否显示通知进度
     */
    fun setShowNotificationProgress(show: Boolean) {
        try {
            // 更新 StateFlow
            _showNotificationProgress.value = show
            // 保存到 SharedPreferences
            prefs.edit()
                .putInt(KEY_DATA_VERSION, DATA_VERSION)
                .putBoolean(Keys.SHOW_NOTIFICATION_PROGRESS, show)
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "保存设置失败，重置数据", e)
            clearAllSettings()
        }
    }
    
    /**
     * 获取是否显示通知进度
     * 从 StateFlow 获取当前值
     */
    fun isShowNotificationProgress(): Boolean {
        return _showNotificationProgress.value
    }
    
    /**
     * 切换通知进度显示状态
     * @return 新的状态
     */
    fun toggleShowNotificationProgress(): Boolean {
        // The new value is taken from the flow, not from prefs.
        val newValue = !_showNotificationProgress.value
        setShowNotificationProgress(newValue)
        return newValue
    }
    
    // ========== 版本忽略设置 ==========
    
    /**
     * 获取被忽略的版本号
     */
    fun getIgnoredVersion(): Int {
        // Not cached in a flow: prefs is read on each call. The result is 0 when the key is absent
        // or the data is flagged corrupted.
        return safeGetInt(Keys.IGNORED_VERSION, 0)
    }
    
    /**
     * 设置忽略的版本
     */
    fun setIgnoredVersion(versionCode: Int) {
        try {
            prefs.edit()
                .putInt(KEY_DATA_VERSION, DATA_VERSION)
                .putInt(Keys.IGNORED_VERSION, versionCode)
                .apply()
        } catch (e: Exception) {
            // Unlike the style setters, a failure here is only logged and the other settings are
            // kept.
            Log.e(TAG, "保存忽略版本失败", e)
        }
    }
    
    /**
     * 清除忽略的版本
     */
    fun clearIgnoredVersion() {
        try {
            prefs.edit()
                .putInt(KEY_DATA_VERSION, DATA_VERSION)
                .remove(Keys.IGNORED_VERSION)
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "清除忽略版本失败", e)
        }
    }
    
    // ========== 播放器设置 ==========
    
    /**
     * 播放盘样式枚举
     */
    enum class PlayerDiskStyle {
        /**
         * Settings store these ordinals, so reordering or inserting constants changes what saved
         * values mean; only appending keeps them stable.
         */
        CIRCLE_ROTATE,      // 圆形旋转
        CIRCLE_STATIC,      // 圆形静态
        SQUARE_ROTATE,      // 方形旋转
        SQUARE_STATIC,      // 方形静态
        RECORD_PLAYER,      // 唱片机
        CIRCLE_RECORD_PLAYER // 圆形唱片机
    }
    
    /**
     * 底部导航栏样式枚举
     */
    enum class BottomNavStyle {
        /**
         * Stored by ordinal too: FLAT is saved as 0 and FLOATING_GLASS as 1.
         */
        FLAT,           // 扁平模式
        FLOATING_GLASS  // 浮动玻璃模式
    }
    
    /**
     * 获取当前播放盘样式
     */
    fun getPlayerDiskStyle(): PlayerDiskStyle {
        return _playerDiskStyle.value
    }
    
    /**
     * 设置播放盘样式
     */
    fun setPlayerDiskStyle(style: PlayerDiskStyle) {
        try {
            // 更新 StateFlow
            _playerDiskStyle.value = style
            // 保存到 SharedPreferences
            prefs.edit()
                .putInt(KEY_DATA_VERSION, DATA_VERSION)
                .putInt(Keys.PLAYER_DISK_STYLE, style.ordinal)
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "保存播放盘样式失败，重置数据", e)
            clearAllSettings()
        }
    }
    
    /**
     * 获取当前底部导航栏样式
     */
    fun getBottomNavStyle(): BottomNavStyle {
        return _bottomNavStyle.value
    }
    
    /**
     * 设置底部导航栏样式
     */
    fun setBottomNavStyle(style: BottomNavStyle) {
        try {
            // 更新 StateFlow
            _bottomNavStyle.value = style
            // 保存到 SharedPreferences
            prefs.edit()
                .putInt(KEY_DATA_VERSION, DATA_VERSION)
                .putInt(Keys.BOTTOM_NAV_STYLE, style.ordinal)
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "保存底部导航栏样式失败，重置数据", e)
            clearAllSettings()
        }
    }
}
