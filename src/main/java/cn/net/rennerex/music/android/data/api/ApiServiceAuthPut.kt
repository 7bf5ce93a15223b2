package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.preferences.SessionManager

/**
 * Authenticated PUT request with automatic token refresh on 401.
 */
internal suspend fun authPutWithRetry(url: String, body: String): String {
    val token = SessionManager.token ?: throw Exception("请先登录")
    val (code, bodyStr) = ApiService.rawPut(url, body, token)

    // Only a 401 leads to a refresh. Codes of 400 and above throw, and lower codes return the
    // body.
    if (code != 401) {
        if (code >= 400) throw Exception("服务器错误 ($code)")
        return bodyStr
    }

    if (ApiService.tryRefreshToken()) {
        val newToken = SessionManager.token!!
        val (code2, body2) = ApiService.rawPut(url, body, newToken)
        if (code2 in 200..299) return body2
        if (code2 < 400) return body2
        if (code2 >= 400 && code2 != 401) throw Exception("服务器错误 ($code2)")
        if (code2 == 401) ApiService.onSessionExpired?.invoke()
        throw Exception("登录已过期，请重新登录")
    }

    // Reached when the refresh fails. The session-expired callback runs before throwing, just as
    // after a second 401.
    ApiService.onSessionExpired?.invoke()
    throw Exception("登录已过期，请重新登录")
}
