/*
 * Sends a new rennerex value to the server and, on success, stores the returned user in the
 * session.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.preferences.SessionManager

internal suspend fun updateRennerex(newRennerex: String) {
    // An empty value is sent as null, and a failed result updates nothing here.
    val result = ApiService.updateProfile(rennerex = newRennerex.ifEmpty { null })
    result.onSuccess { updatedUser ->
        // 从服务器返回的 UserInfo 更新
        SessionManager.updateProfileFromServer(updatedUser)
    }
}
