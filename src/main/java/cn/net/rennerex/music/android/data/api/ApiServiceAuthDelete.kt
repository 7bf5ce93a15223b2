/*
 * Sends an authenticated DELETE with the session token and returns the response body; a 401
 * triggers one token refresh and one retry, and any other failure becomes an exception.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.preferences.SessionManager

/**
 * Authenticated DELETE request with automatic token refresh on 401.
 */
internal suspend fun authDeleteWithRetry(url: String): String {
    val token = SessionManager.token ?: throw Exception("请先登录")
    val (code, body) = ApiService.rawDelete(url, token)

    // Every code except 401 is settled here: 400 and above throw, and everything else, 3xx
    // included, returns the body.
    if (code != 401) {
        if (code >= 400) throw Exception("服务器错误 ($code)")
        return body
    }

    // 401, try refresh
    if (ApiService.tryRefreshToken()) {
        val newToken = SessionManager.token!!
        val (retryCode, retryBody) = ApiService.rawDelete(url, newToken)
        if (retryCode in 200..299) return retryBody
        if (retryCode < 400) return retryBody
        if (retryCode >= 400 && retryCode != 401) throw Exception("服务器错误 ($retryCode)")
        // A second 401 means the refreshed token was rejected too, so the expiry callback runs
        // before the exception.
        if (retryCode == 401) ApiService.onSessionExpired?.invoke()
        throw Exception("登录已过期，请重新登录")
    }

    ApiService.onSessionExpired?.invoke()
    throw Exception("登录已过期，请重新登录")
}
