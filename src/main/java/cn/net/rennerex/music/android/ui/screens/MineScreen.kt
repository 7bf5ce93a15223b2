/*
 * Builds the 我的 page plus pieces that profile pages share. MineScreen reads the current user, the
 * login flag and the unread count from SessionManager and NotificationWebSocketClient flows. It
 * loads listening stats through loadMineStats whenever the user id or a refresh counter changes,
 * then lays out ProfileHeader, ListeningStatsCard and a card of FunctionItemRow entries.
 * Pull-to-refresh is built by hand. A NestedScrollConnection on the outer Box collects overscroll
 * at the top into pullDistance, and a release past the threshold sets isRefreshing and calls
 * refreshMineScreen with the counter, flag and distance. formatListenDuration turns seconds into
 * the text used by the stats card and the leaderboard rows.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.UserInfo
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.data.remote.NotificationWebSocketClient
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.secondary
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** 获取当前用户资料 */
internal suspend fun fetchProfile() = ApiService.getProfile()

/** 听歌时长格式化，如 "1小时5分钟"、"12分钟"、"30秒" */
internal fun formatListenDuration(seconds: Long): String = when {
    // Below one minute the raw count is shown, so 59 gives "59秒". A negative value also lands in
    // this branch.
    seconds < 60 -> "${seconds}秒"
    // Under an hour only whole minutes show, so 3599 gives "59分钟". From 3600 up, the else branch
    // adds minutes from the remainder: 7384 gives 2 hours and 7384 % 3600 / 60 = 3, so "2小时3分钟".
    // Exactly 3600 gives "1小时0分钟".
    seconds < 3600 -> "${seconds / 60}分钟"
    else -> "${seconds / 3600}小时${seconds % 3600 / 60}分钟"
}

/**
 * 个人资料头部：背景图、头像、昵称与编号
 * 我的页面与个人主页共用
 */
@Composable
internal fun ProfileHeader(
    user: UserInfo?,
    onBack: (() -> Unit)?,
    onAvatarClick: () -> Unit,
    onBackgroundClick: () -> Unit,
    action: @Composable () -> Unit
) {
    // A fixed 240dp box. The avatar and name row is aligned to its bottom, on top of the
    // background layers.
    Box(Modifier.fillMaxWidth().height(240.dp)) {
        // The gradient shows whenever no background image is drawn over it. Background taps are
        // enabled only when a user is present, so the 未登录 header ignores them.
        Box(
            Modifier.fillMaxSize()
                .background(Brush.verticalGradient(listOf(primary, secondary)))
                .clickable(enabled = user != null, onClick = onBackgroundClick)
        ) {
            // isNullOrEmpty is false only when both user and its background are non-null, which is
            // what the !! below relies on.
            if (!user?.background.isNullOrEmpty()) {
                AsyncImage(
                    model = ApiService.getFullUrl(user!!.background),
                    contentDescription = "背景图",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // A black layer at 25% alpha is drawn above both the gradient and the image, darkening
            // them under the white text.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.25f)))
        }
        // MineScreen passes null here, so the back button appears only for callers that supply
        // onBack.
        if (onBack != null) {
            IconButton(onClick = onBack, modifier = Modifier.statusBarsPadding().padding(4.dp)) { BackIcon() }
        }
        Row(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar taps follow the same rule as the background and are disabled without a user.
            Box(
                Modifier.size(72.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.3f))
                    .clickable(enabled = user != null, onClick = onAvatarClick),
                contentAlignment = Alignment.Center
            ) {
                // Without an avatar URL, a white Person icon is shown on the translucent circle
                // instead.
                if (!user?.avatar.isNullOrEmpty()) {
                    AsyncImage(
                        model = ApiService.getFullUrl(user!!.avatar),
                        contentDescription = "头像",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Icon(Icons.Default.Person, contentDescription = "头像", tint = Color.White, modifier = Modifier.size(40.dp))
                }
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                // The name falls back from nickname to username when the nickname is empty, and to
                // "未登录" when user is null.
                Text(
                    user?.let { it.nickname.ifEmpty { it.username } } ?: "未登录",
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
                // The number line is hidden both for a null user and for an empty rennerexNumber.
                if (user != null && user.rennerexNumber.isNotEmpty()) {
                    Text("编号: ${user.rennerexNumber}", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                }
            }
            // The caller's slot comes after the weighted name column, so it sits at the right end
            // of the row.
            action()
        }
    }
}

/** 听歌统计卡片 */
@Composable
internal fun ListeningStatsCard(totalSeconds: Long, todaySeconds: Long, totalSongs: Long, error: String?) {
    // A non-null error replaces all three numbers. Otherwise both durations go through
    // formatListenDuration, and the song count gets a 首 suffix.
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text("听歌统计", fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(12.dp))
            if (error != null) {
                Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                    StatItem(formatListenDuration(totalSeconds), "累计听歌")
                    StatItem(formatListenDuration(todaySeconds), "今日听歌")
                    StatItem("${totalSongs}首", "听过歌曲")
                }
            }
        }
    }
}

/**
 * Stacks a bold value over a smaller label, both centred. ListeningStatsCard uses it three times.
 */
@Composable
private fun StatItem(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = primary)
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Draws one FunctionItemData entry as a clickable row: a tinted icon tile, the title and subtitle,
 * an optional badge, then EnterIcon.
 */
@Composable
private fun FunctionItemRow(item: FunctionItemData) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = item.onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(item.iconBackgroundColor),
            contentAlignment = Alignment.Center
        ) { Icon(item.icon, contentDescription = null, tint = item.iconTint) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, fontSize = 15.sp)
            Text(item.subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The badge is hidden at 0 or below and caps its text, so 5 shows "5" and 150 shows "99+".
        if (item.badgeCount > 0) {
            Badge { Text(if (item.badgeCount > 99) "99+" else "${item.badgeCount}") }
            Spacer(Modifier.width(8.dp))
        }
        EnterIcon()
    }
}

/**
 * 我的页面
 * 个人资料头部、听歌统计（下拉刷新）与功能列表
 */
@Composable
fun MineScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToEditProfile: () -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToFavorites: () -> Unit,
    onNavigateToDownloaded: () -> Unit,
    onNavigateToNotifications: () -> Unit,
    onNavigateToLeaderboard: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToTVRemote: () -> Unit,
    onNavigateToQRCodeScan: () -> Unit,
    onNavigateToAvatarDetail: (String, Boolean) -> Unit,
    onNavigateToBackgroundDetail: (String, Boolean) -> Unit
) {
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the page whenever the user, the login flag or the WebSocket unread
    // count changes.
    val currentUser by SessionManager.currentUser.collectAsState()
    val isLoggedIn by SessionManager.isLoggedIn.collectAsState()
    val unreadCount by NotificationWebSocketClient.unreadCount.collectAsState()

    val totalSeconds = remember { mutableStateOf(0L) }
    val todaySeconds = remember { mutableStateOf(0L) }
    val totalSongs = remember { mutableStateOf(0L) }
    // hasLoadedStats and ownStatsError are handed to loadMineStats. The card shows the error only
    // while no stats have loaded yet.
    val hasLoadedStats = remember { mutableStateOf(false) }
    val ownStatsError = remember { mutableStateOf<String?>(null) }
    // Incrementing refreshTrigger reruns the stats effect. refreshMineScreen receives it together
    // with isRefreshing and pullDistance.
    val refreshTrigger = remember { mutableStateOf(0) }
    val isRefreshing = remember { mutableStateOf(false) }
    // The accumulated pull in scroll pixels, shared by the nested-scroll connection and the
    // indicator.
    val pullDistance = remember { mutableFloatStateOf(0f) }
    // 0 stands for no user, and the effect below skips loading for it.
    val currentUserId = currentUser?.id ?: 0

    // Restarts when the user changes or a refresh bumps the trigger, and a restart cancels a load
    // still in progress.
    LaunchedEffect(currentUserId, refreshTrigger.value) {
        if (currentUserId > 0) {
            // Only the old error is cleared here. Numbers from an earlier load stay until
            // loadMineStats replaces them.
            ownStatsError.value = null
            loadMineStats(currentUserId, totalSeconds, todaySeconds, totalSongs, hasLoadedStats, ownStatsError)
        }
    }

    // 下拉刷新：列表顶部继续下拉累计距离，松手超过阈值时刷新
    val refreshThreshold = 180f
    // refreshThreshold is compared with raw nested-scroll deltas, which are in pixels, so the same
    // 180 means a different finger distance on screens of different density. remember has no keys,
    // so this connection is created once and reads everything through the state holders.
    val pullConnection = remember {
        object : NestedScrollConnection {
            /**
             * Upward scroll while a pull is showing first shrinks the pull, so the indicator
             * retreats before the Column scrolls. For example, pullDistance 50 and available.y -80
             * give consumed = max(-80, -50) = -50. pullDistance drops to 0, and the remaining -30
             * reaches the Column.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (available.y < 0 && pullDistance.floatValue > 0f) {
                    val consumed = maxOf(available.y, -pullDistance.floatValue)
                    pullDistance.floatValue += consumed
                    return Offset(0f, consumed)
                }
                return Offset.Zero
            }

            /**
             * Only downward movement left over after the Column has scrolled counts, which happens
             * when it is already at its top. The UserInput check keeps flings from adding to the
             * pull, and no pull builds up while refreshing.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (source == NestedScrollSource.UserInput && available.y > 0 && !isRefreshing.value) {
                    pullDistance.floatValue += available.y
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }

            /**
             * Called on release. At 180 or more, isRefreshing is set before launching, so a second
             * release cannot start another refresh, while a shorter pull snaps back to 0. During a
             * refresh, pullDistance is left for refreshMineScreen to handle.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (pullDistance.floatValue >= refreshThreshold && !isRefreshing.value) {
                    isRefreshing.value = true
                    scope.launch { refreshMineScreen(refreshTrigger, isRefreshing, pullDistance) }
                } else if (!isRefreshing.value) {
                    pullDistance.floatValue = 0f
                }
                // Returning Velocity.Zero consumes none of the fling, so the Column still flings
                // normally.
                return Velocity.Zero
            }
        }
    }

    // Rebuilt on every recomposition, which is how a new unreadCount reaches the notifications
    // badge.
    val functionItems = listOf(
        FunctionItemData(Icons.Default.History, "播放历史", "最近听过的歌曲", onNavigateToHistory),
        FunctionItemData(Icons.Default.Favorite, "我的收藏", "收藏的歌曲和歌单", onNavigateToFavorites),
        FunctionItemData(Icons.Default.Download, "下载管理", "已下载的歌曲与歌单", onNavigateToDownloaded),
        FunctionItemData(Icons.Default.Notifications, "消息通知", "评论与回复", onNavigateToNotifications, badgeCount = unreadCount),
        FunctionItemData(Icons.Default.Leaderboard, "听歌排行榜", "看看谁听得最多", onNavigateToLeaderboard),
        FunctionItemData(Icons.Default.Tv, "TV遥控器", "控制电视端播放", onNavigateToTVRemote),
        FunctionItemData(Icons.Default.QrCodeScanner, "扫一扫", "扫码登录电视端", onNavigateToQRCodeScan),
        FunctionItemData(Icons.Default.Settings, "设置", "播放、隐私、存储与关于", onNavigateToSettings)
    )

    // nestedScroll sits on the parent of the scrolling Column, so the connection sees the Column's
    // deltas both before and after it consumes them.
    Box(Modifier.fillMaxSize().nestedScroll(pullConnection)) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // user is null when not logged in, even if currentUser still holds a value, and that
            // disables both header taps. The tap callbacks read currentUser directly and pass true
            // as the second argument.
            ProfileHeader(
                user = if (isLoggedIn) currentUser else null,
                onBack = null,
                onAvatarClick = { currentUser?.let { onNavigateToAvatarDetail(it.avatar, true) } },
                onBackgroundClick = { currentUser?.let { onNavigateToBackgroundDetail(it.background, true) } }
            ) {
                if (isLoggedIn) {
                    OutlinedButton(onClick = onNavigateToEditProfile) { EditProfileLabel() }
                } else {
                    Button(onClick = onNavigateToLogin) { LoginLabel() }
                }
            }
            if (isLoggedIn) {
                // The error is passed only while hasLoadedStats is false, so a failed refresh
                // after a successful load keeps showing the old numbers.
                ListeningStatsCard(
                    totalSeconds.value, todaySeconds.value, totalSongs.value,
                    if (hasLoadedStats.value) null else ownStatsError.value
                )
            }
            Card(Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(16.dp)) {
                functionItems.forEachIndexed { index, item ->
                    FunctionItemRow(item)
                    // Dividers go only between rows. They start at 68dp = 16dp row padding + 40dp
                    // icon tile + 12dp spacer, which lines them up with the title text.
                    if (index < functionItems.lastIndex) HorizontalDivider(Modifier.padding(start = 68.dp))
                }
            }
            Spacer(Modifier.height(80.dp))
        }
        // The indicator is visible while pulling or refreshing. It vanishes once pullDistance is
        // back at 0 and isRefreshing is false.
        if (isRefreshing.value || pullDistance.floatValue > 0f) {
            // Progress is pullDistance / 180, capped at 1: 90 gives 0.5 and 270 gives 1. A running
            // refresh shows a full ring.
            CircularProgressIndicator(
                progress = { if (isRefreshing.value) 1f else (pullDistance.floatValue / refreshThreshold).coerceAtMost(1f) },
                modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 16.dp).size(28.dp),
                strokeWidth = 3.dp
            )
        }
    }
}
