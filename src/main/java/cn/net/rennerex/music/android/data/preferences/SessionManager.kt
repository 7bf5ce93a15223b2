/*
 * Keeps the signed-in user's tokens and profile in private SharedPreferences and mirrors them as
 * StateFlows for observers: the login state, the current user, a profile version counter and a
 * session-expired flag. init must run first. Until prefs is set, the token getters return null and
 * saveLogin, updateTokens, updateProfile and logout return without doing anything. saveLogin and
 * logout both clear in-memory state and user caches, so one account's data does not carry over to
 * the next. Profile updates write disk and memory together and bump the version.
 */
package cn.net.rennerex.music.android.data.preferences

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import cn.net.rennerex.music.android.data.cache.CacheManager
import cn.net.rennerex.music.android.data.model.UserInfo
import cn.net.rennerex.music.android.data.remote.NotificationWebSocketClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 用户会话管理器
 *
 * 管理 JWT Token 和用户信息的持久化存储。
 * SharedPreferences 用于持久化。
 * 所有用户数据缓存必须在登录/登出时清理，防止跨用户数据泄漏。
 */
object SessionManager {

    private const val PREFS_NAME = "rennerex_user_session"
    private const val TAG = "SessionManager"

    private lateinit var prefs: SharedPreferences

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _currentUser = MutableStateFlow<UserInfo?>(null)
    val currentUser: StateFlow<UserInfo?> = _currentUser.asStateFlow()

    /**
     * Profile版本号，登录或Profile更新时递增，清空时归零.
     */
    private val _profileVersion = MutableStateFlow(0)
    /**
     * saveLogin, updateProfile and updateProfileFromServer increment this counter, and
     * clearMemoryCache resets it to 0. Observers can compare values to detect profile changes even
     * when the user object looks similar.
     */
    val profileVersion: StateFlow<Int> = _profileVersion.asStateFlow()

    /**
     * session过期事件.
     * 用 StateFlow，新订阅者会立即拿到当前值，消费后需重置为 false。
     */
    private val _sessionExpired = MutableStateFlow(false)
    /**
     * The flag stays true until onSessionExpiredHandled or logout resets it. Because StateFlow
     * skips equal values, triggering again while it is already true emits nothing new.
     */
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    /** 触发session过期事件 */
    fun triggerSessionExpired() {
        _sessionExpired.value = true
    }

    /** 消费session过期事件 */
    fun onSessionExpiredHandled() {
        _sessionExpired.value = false
    }

    /**
     * 请求序列号，每次读取时递增.
     */
    private var lastRequestId: Int = 0
    /**
     * Every read increments the counter, so two reads return 1 and then 2. Logout does not reset
     * it.
     */
    private val currentRequestId: Int get() = ++lastRequestId

    /** 初始化（仅首次调用生效） */
    fun init(context: Context) {
        // Only the first call sets prefs and restores state, so any later call and its context are
        // ignored.
        if (!::prefs.isInitialized) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            loadFromStorage()
        }
    }

    private fun loadFromStorage() {
        val token = this.token
        val userId = prefs.getInt(Keys.USER_ID, 0)
        // A session is restored only when the token is non-empty and the stored user id is
        // positive. Otherwise both flows are reset. Status and created_at are not persisted, so
        // they are filled with fixed values.
        if (!token.isNullOrEmpty() && userId > 0) {
            _isLoggedIn.value = true
            _currentUser.value = UserInfo(
                id = userId,
                username = prefs.getString(Keys.USERNAME, "") ?: "",
                rennerexNumber = prefs.getString(Keys.RENNEREX_NUMBER, "") ?: "",
                nickname = prefs.getString(Keys.NICKNAME, "") ?: "",
                avatar = prefs.getString(Keys.AVATAR, "") ?: "",
                background = prefs.getString(Keys.BACKGROUND, "") ?: "",
                status = 1,
                created_at = null
            )
        } else {
            _isLoggedIn.value = false
            _currentUser.value = null
        }
    }

    /** 当前用户ID，未登录为0 */
    val currentUserId: Int get() = _currentUser.value?.id ?: 0

    /**
     * The token is read from prefs on every access rather than cached, so values written by
     * updateTokens or saveLogin are visible at once.
     */
    val token: String?
        get() = if (::prefs.isInitialized) prefs.getString(Keys.TOKEN, null) else null

    val refreshToken: String?
        get() = if (::prefs.isInitialized) prefs.getString(Keys.REFRESH_TOKEN, null) else null

    /** 保存登录信息 */
    fun saveLogin(token: String, refreshToken: String, user: UserInfo) {
        if (!::prefs.isInitialized) return
        // 登录时清理内存状态和用户缓存，防止上一个用户的数据残留
        clearMemoryCache()
        CacheManager.clearUserCaches()
        prefs.edit()
            .putString(Keys.TOKEN, token)
            .putString(Keys.REFRESH_TOKEN, refreshToken)
            .putInt(Keys.USER_ID, user.id)
            .putString(Keys.USERNAME, user.username)
            .putString(Keys.RENNEREX_NUMBER, user.rennerexNumber)
            .putString(Keys.NICKNAME, user.nickname)
            .putString(Keys.AVATAR, user.avatar)
            .putString(Keys.BACKGROUND, user.background)
            .apply()
        _isLoggedIn.value = true
        _currentUser.value = user
        // Profile版本号递增
        _profileVersion.value++
        Log.d(TAG, "用户已登录: id=${user.id}, username=${user.username}")
    }

    /**
     * 更新双Token.
     * 在同一次apply()中更新access_token和refresh_token.
     * 用户ID校验：存储的userId与当前用户不一致时，拒绝保存.
     */
    fun updateTokens(token: String, refreshToken: String) {
        if (!::prefs.isInitialized) return
        val currentStoredUserId = prefs.getInt(Keys.USER_ID, 0)
        // The id stored on disk must equal the in-memory user id. For example, stored 7 against
        // current 5 drops both tokens with a warning.
        if (currentStoredUserId != currentUserId) {
            Log.w(TAG, "Token更新被拒绝: userId不匹配")
            return
        }
        prefs.edit()
            .putString(Keys.TOKEN, token)
            .putString(Keys.REFRESH_TOKEN, refreshToken)
            .apply()
    }

    /**
     * 更新本地Profile.
     * 仅当userId匹配时才更新（防跨用户数据污染）.
     */
    fun updateProfile(
        nickname: String?,
        avatar: String?,
        background: String?,
        rennerexNumber: String?,
        /** 发起请求的用户ID，与当前用户不一致时拒绝更新 */
        fromUserId: Int? = null
    ): Boolean {
        if (!::prefs.isInitialized) return false
        val currentUser = _currentUser.value ?: return false
        // 校验发起请求的用户ID是否还是当前用户
        if (fromUserId != null && fromUserId != currentUser.id) {
            Log.w(TAG, "updateProfile被拒绝: 请求者id=$fromUserId != 当前用户id=${currentUser.id}")
            return false
        }
        // Only non-null arguments are written, and the copy below keeps the old value for each
        // null. For example, passing only a nickname changes just the nickname.
        prefs.edit().apply {
            nickname?.let { putString(Keys.NICKNAME, it) }
            avatar?.let { putString(Keys.AVATAR, it) }
            background?.let { putString(Keys.BACKGROUND, it) }
            rennerexNumber?.let { putString(Keys.RENNEREX_NUMBER, it) }
            apply()
        }
        _currentUser.value = currentUser.copy(
            nickname = nickname ?: currentUser.nickname,
            avatar = avatar ?: currentUser.avatar,
            background = background ?: currentUser.background,
            rennerexNumber = rennerexNumber ?: currentUser.rennerexNumber
        )
        // Profile版本号递增
        _profileVersion.value++
        return true
    }

    /** 用服务器返回的数据覆盖完整用户信息 */
    fun updateProfileFromServer(userInfo: UserInfo): Boolean {
        val currentUser = _currentUser.value ?: return false
        // 校验返回数据的userId是否匹配当前用户
        if (userInfo.id != currentUser.id) {
            Log.w(TAG, "updateProfileFromServer被拒绝: 返回数据id=${userInfo.id} != 当前用户id=${currentUser.id}")
            return false
        }
        // Every profile field is overwritten, including empty strings from the server, but the
        // stored user id and the tokens are left as they are.
        prefs.edit()
            .putString(Keys.USERNAME, userInfo.username)
            .putString(Keys.RENNEREX_NUMBER, userInfo.rennerexNumber)
            .putString(Keys.NICKNAME, userInfo.nickname)
            .putString(Keys.AVATAR, userInfo.avatar)
            .putString(Keys.BACKGROUND, userInfo.background)
            .apply()
        _currentUser.value = userInfo
        // Profile版本号递增
        _profileVersion.value++
        return true
    }

    /**
     * This leaves isLoggedIn untouched, so callers must set it themselves.
     */
    private fun clearMemoryCache() {
        // 清空内存中的当前用户
        _currentUser.value = null
        // 清空时版本号归零
        _profileVersion.value = 0
    }

    /** 退出登录 — 清理所有账户数据与短期缓存 */
    fun logout() {
        if (!::prefs.isInitialized) return
        // Removing every key means loadFromStorage on the next start finds no token and stays
        // logged out.
        prefs.edit()
            .remove(Keys.TOKEN)
            .remove(Keys.REFRESH_TOKEN)
            .remove(Keys.USER_ID)
            .remove(Keys.USERNAME)
            .remove(Keys.RENNEREX_NUMBER)
            .remove(Keys.NICKNAME)
            .remove(Keys.AVATAR)
            .remove(Keys.BACKGROUND)
            .apply()
        // Memory state is cleared only after the disk removal has been queued, and the login flag
        // is dropped before the caches and the notification client are reset.
        clearMemoryCache()
        _isLoggedIn.value = false
        // 退出登录清除 session 过期标志，避免残留
        _sessionExpired.value = false
        // 清理用户缓存
        CacheManager.clearUserCaches()
        // 登出时清零通知的未读数与新通知标记，并断开WebSocket通知连接
        NotificationWebSocketClient.resetAll()
        Log.d(TAG, "用户已退出登录")
    }

    /**
     * These key strings are shared by save, load, update and logout. Renaming one would leave
     * values written under the old name unreadable.
     */
    private object Keys {
        const val TOKEN = "token"
        const val REFRESH_TOKEN = "refresh_token"
        const val USER_ID = "user_id"
        const val USERNAME = "username"
        const val RENNEREX_NUMBER = "rennerex_number"
        const val NICKNAME = "nickname"
        const val AVATAR = "avatar"
        const val BACKGROUND = "background"
    }
}
