package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.preferences.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    // Navigation must run on the main thread; ApiService.logout may resume on an IO thread.
    withContext(Dispatchers.Main) { onLoggedOut() }
}
