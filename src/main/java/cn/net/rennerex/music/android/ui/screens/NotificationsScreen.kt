/*
 * Shows comment reply notifications. NotificationsScreen keeps loading, error and list state in
 * remembered holders. On first composition it clears the WebSocket client's unread count and
 * new-notification flag, then loadNotifications fetches the list on the screen's coroutine scope.
 * The body picks a spinner, an error with retry, empty text or a lazy list of NotificationItem
 * rows. While any item is unread, a top-bar action runs markNotificationsReadAndLoad with the same
 * holders.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.CommentNotification
import cn.net.rennerex.music.android.data.remote.NotificationWebSocketClient
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 加载评论通知列表 */
fun loadNotifications(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    notifications: MutableState<List<CommentNotification>>
) {
    // Returns at once, and the work runs in scope, so it stops if that scope is cancelled. Because
    // the holders are passed in, the first load and retry share one code path.
    scope.launch {
        isLoading.value = true
        errorMessage.value = null
        // On failure the current list is kept and only errorMessage is set, with a null message
        // becoming "加载失败".
        ApiService.getNotifications()
            .onSuccess { notifications.value = it }
            .onFailure { errorMessage.value = it.message ?: "加载失败" }
        // Cleared on both the success and the failure path.
        isLoading.value = false
    }
}

/** 一条回复通知：谁回复了你、回复内容、所在歌曲；未读时带红点 */
@Composable
fun NotificationItem(notification: CommentNotification, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The sender's nickname doubles as the avatar's name argument.
        UserAvatar(notification.from_avatar, notification.from_nickname, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("${notification.from_nickname} 回复了你", fontWeight = FontWeight.Medium, fontSize = 14.sp)
            Text(notification.content, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // created_at is printed exactly as received, with no date formatting.
            Text("《${notification.music_title}》 · ${notification.created_at}", fontSize = 11.sp, color = textSecondary)
        }
        // The dot has no visible text, so the semantics block gives screen readers "未读".
        if (!notification.is_read) {
            Box(Modifier.size(8.dp).background(primary, CircleShape).semantics { contentDescription = "未读" })
        }
    }
}

/**
 * 消息通知页面
 * 进入时清零通知 WebSocket 的未读数与新通知标记；点击通知打开对应评论
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(onBack: () -> Unit, onNavigateToComments: (musicId: Int, musicTitle: String, commentId: Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val notifications = remember { mutableStateOf<List<CommentNotification>>(emptyList()) }

    // The Unit key runs this once each time the screen enters composition, not on recomposition.
    // The counters are reset before the load starts, whether or not it succeeds.
    LaunchedEffect(Unit) {
        NotificationWebSocketClient.setUnreadCount(0)
        NotificationWebSocketClient.resetNewNotification()
        loadNotifications(scope, isLoading, errorMessage, notifications)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { NotificationsTitle() },
                navigationIcon = { IconButton(onClick = onBack) { NotificationsBackIcon() } },
                actions = {
                    if (notifications.value.any { !it.is_read }) {
                        // Shown only while at least one loaded item has is_read false, and gone
                        // once the list holds no unread item. The click launches
                        // markNotificationsReadAndLoad and also hands it scope.
                        TextButton(onClick = {
                            scope.launch { markNotificationsReadAndLoad(scope, isLoading, errorMessage, notifications) }
                        }) { MarkAllReadLabel() }
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val list = notifications.value
            when {
                // The spinner shows only while loading with an empty list, so a reload with items
                // already present keeps the list on screen.
                isLoading.value && list.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = primary)
                // Any error replaces the list, even one that loaded earlier.
                errorMessage.value != null -> Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(errorMessage.value ?: "", color = MaterialTheme.colorScheme.error)
                    // Retry calls loadNotifications directly with the same holders.
                    Button(onClick = { loadNotifications(scope, isLoading, errorMessage, notifications) }) { RetryLabel() }
                }
                list.isEmpty() -> Text("暂无消息", color = textSecondary, modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keys come from each item's id and content types from its type. Lazy-list
                    // keys must be unique, so duplicate ids would fail at runtime.
                    items(
                        list.size,
                        key = ItemKeyAt({ it.id }, list),
                        contentType = ItemContentTypeAt({ it.type }, list)
                    ) { NotificationItemContent(list, onNavigateToComments)(this, it) }
                    // A trailing spacer item after the last notification.
                    item { ItemSpacer() }
                }
            }
        }
    }
}
