package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.preferences.SessionManager

internal suspend fun logoutAndNavigate(
    onLoggedOut: () -> Unit,
    showLogoutConfirm: MutableState<Boolean>,
    isLoggingOut: MutableState<Boolean>
) {
    // The local session is cleared even if the server call fails
    try {
        ApiService.logout()
    } catch (e: Exception) {
    }
    SessionManager.logout()
    // Dialog and progress flags are reset before onLoggedOut runs, so they are already cleared
    // when navigation happens.
    setShowLogoutConfirm(showLogoutConfirm, false)
    setIsLoggingOut(isLoggingOut, false)
    onLoggedOut()
}
