/*
 * Marks notifications read and, only when that call succeeds, reloads the list through
 * loadNotifications with the same loading, error and list states; on failure nothing is reloaded.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.CommentNotification

import kotlinx.coroutines.CoroutineScope

suspend fun markNotificationsReadAndLoad(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    notifications: MutableState<List<CommentNotification>>
) {
    ApiService.markNotificationsRead().onSuccess {
        loadNotifications(scope, isLoading, errorMessage, notifications)
    }
}
