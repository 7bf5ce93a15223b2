/*
 * Sends an authenticated PUT and returns the response body; on a 401 it refreshes the token once
 * and repeats the request, otherwise it throws a user-facing exception.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.preferences.SessionManager

/**
 * Authenticated PUT request with automatic token refresh on 401.
 */
internal suspend fun authPutWithRetry(url: String, body: String): String {
    // With no stored token, it fails with a please-log-in message before any request is made.
    val token = SessionManager.token ?: throw Exception("请先登录")
    val (code, bodyStr) = ApiService.rawPut(url, body, token)

    if (code != 401) {
        if (code >= 400) throw Exception("服务器错误 ($code)")
        return bodyStr
    }

    if (ApiService.tryRefreshToken()) {
        val newToken = SessionManager.token!!
        val (retryCode, retryBody) = ApiService.rawPut(url, body, newToken)
        if (retryCode in 200..299) return retryBody
        if (retryCode < 400) return retryBody
        if (retryCode >= 400 && retryCode != 401) throw Exception("服务器错误 ($retryCode)")
        // A 401 on the retry fires the expiry callback; the same expiry message is thrown either
        // way.
        if (retryCode == 401) ApiService.onSessionExpired?.invoke()
        throw Exception("登录已过期，请重新登录")
    }

    ApiService.onSessionExpired?.invoke()
    throw Exception("登录已过期，请重新登录")
}
