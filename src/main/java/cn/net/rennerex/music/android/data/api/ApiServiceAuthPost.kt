package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.preferences.SessionManager

/**
 * Authenticated POST request with automatic token refresh on 401.
 */
internal suspend fun authPostWithRetry(url: String, body: String): String {
    val token = SessionManager.token ?: throw Exception("请先登录")
    val (code, bodyStr) = ApiService.rawPost(url, body, token)

    // Codes other than 401 never refresh. Those of 400 and above throw, and every lower code
    // returns the response text.
    if (code != 401) {
        if (code >= 400) throw Exception("服务器错误 ($code)")
        return bodyStr
    }

    // 401, try refresh
    if (ApiService.tryRefreshToken()) {
        val newToken = SessionManager.token!!
        // Resends the same body with the refreshed token, once only. A second 401 calls
        // onSessionExpired before throwing.
        val (code2, body2) = ApiService.rawPost(url, body, newToken)
        if (code2 in 200..299) return body2
        if (code2 < 400) return body2
        if (code2 >= 400 && code2 != 401) throw Exception("服务器错误 ($code2)")
        if (code2 == 401) ApiService.onSessionExpired?.invoke()
        throw Exception("登录已过期，请重新登录")
    }

    ApiService.onSessionExpired?.invoke()
    throw Exception("登录已过期，请重新登录")
}
