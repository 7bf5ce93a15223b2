/*
 * Sends an authenticated POST and returns the response text; a 401 leads to one token refresh and
 * a retry with the same body, and other errors throw a user-facing exception.
 */
package cn.net.rennerex.music.android.data.api

import cn.net.rennerex.music.android.data.preferences.SessionManager

/**
 * Authenticated POST request with automatic token refresh on 401.
 */
internal suspend fun authPostWithRetry(url: String, body: String): String {
    val token = SessionManager.token ?: throw Exception("请先登录")
    val (code, bodyStr) = ApiService.rawPost(url, body, token)

    // Responses other than 401 are settled here: codes of 400 or above throw a server error with
    // the code, and the rest return the body.
    if (code != 401) {
        if (code >= 400) throw Exception("服务器错误 ($code)")
        return bodyStr
    }

    // 401, try refresh
    if (ApiService.tryRefreshToken()) {
        val newToken = SessionManager.token!!
        // The original request body is sent again unchanged, now with the refreshed token.
        val (retryCode, retryBody) = ApiService.rawPost(url, body, newToken)
        if (retryCode in 200..299) return retryBody
        if (retryCode < 400) return retryBody
        if (retryCode >= 400 && retryCode != 401) throw Exception("服务器错误 ($retryCode)")
        if (retryCode == 401) ApiService.onSessionExpired?.invoke()
        throw Exception("登录已过期，请重新登录")
    }

    ApiService.onSessionExpired?.invoke()
    throw Exception("登录已过期，请重新登录")
}
