/*
 * Sends an authenticated GET and returns the response body; on a 401 it refreshes the token once
 * and retries with it, otherwise it throws a user-facing exception.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.preferences.SessionManager

/**
 * Authenticated GET request with automatic token refresh on 401.
 */
internal suspend fun authGetWithRetry(url: String): String {
    val token = SessionManager.token ?: throw Exception("请先登录")
    val (code, body) = ApiService.rawGet(url, token)

    if (code != 401) {
        if (code >= 400) throw Exception("服务器错误 ($code)")
        return body
    }

    // 401, try refresh
    if (ApiService.tryRefreshToken()) {
        // This relies on a successful refresh having stored a token; if it is still null, the !!
        // throws here.
        val newToken = SessionManager.token!!
        val (retryCode, retryBody) = ApiService.rawGet(url, newToken)
        if (retryCode in 200..299) return retryBody
        if (retryCode < 400) return retryBody
        if (retryCode >= 400 && retryCode != 401) throw Exception("服务器错误 ($retryCode)")
        if (retryCode == 401) ApiService.onSessionExpired?.invoke()
        throw Exception("登录已过期，请重新登录")
    }

    // The refresh failed, so any registered expiry callback runs before the login-expired
    // exception.
    ApiService.onSessionExpired?.invoke()
    throw Exception("登录已过期，请重新登录")
}
