/*
 * Renders the listening leaderboard. LeaderboardScreen keeps three pieces of remembered state: the
 * fetched users, a loading flag and an error message. An effect keyed on a retry counter fills
 * them from ApiService.getLeaderboard. The body then picks one of four views: a spinner, an error
 * with retry, empty text or a lazy list. Each row is drawn by LeaderboardItem, which colours the
 * top three ranks and formats listening time with formatListenDuration. Pressing retry only
 * increments the counter, and restarting the effect does the reload.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.LeaderboardUser
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary

/** 排行榜中的一位用户：名次（前三名着色）、头像、昵称、听歌时长与歌曲数 */
@Composable
fun LeaderboardItem(entry: LeaderboardUser, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the ripple and touch area include the
    // 16dp/12dp padding around the content.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Ranks 1 to 3 get fixed colours, and every other rank, including 0 or a negative value,
        // falls back to textSecondary.
        val rankColor = when (entry.rank) {
            1 -> Color(0xFFFFB300)
            2 -> Color(0xFF90A4AE)
            3 -> Color(0xFFBF8A5A)
            else -> textSecondary
        }
        Text("${entry.rank}", color = rankColor, fontWeight = FontWeight.Bold, fontSize = 18.sp,
            textAlign = TextAlign.Center, modifier = Modifier.width(32.dp))
        Spacer(Modifier.width(8.dp))
        // An empty nickname falls back to the username, here for the avatar and below for the name
        // text. A nickname that is blank but not empty is shown as is.
        UserAvatar(entry.avatar, entry.nickname.ifEmpty { entry.username }, 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.nickname.ifEmpty { entry.username }, fontWeight = FontWeight.Medium, fontSize = 15.sp)
            // For example, totalSeconds 3725 and totalSongs 12 give "听歌 1小时2分钟 · 12首", since 3725
            // / 3600 = 1 and 125 / 60 = 2.
            Text("听歌 ${formatListenDuration(entry.totalSeconds)} · ${entry.totalSongs}首", fontSize = 12.sp, color = textSecondary)
        }
    }
}

/**
 * 听歌排行榜页面
 * 按累计听歌时长排名，点击用户进入其个人主页
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LeaderboardScreen(onBack: () -> Unit, onNavigateToUser: (Int) -> Unit) {
    val users = remember { mutableStateOf<List<LeaderboardUser>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val retryKey = remember { mutableIntStateOf(0) }

    // Keyed on the counter, so it runs once on entry and again after each retry. Changing the key
    // cancels a fetch that is still running before the new one starts.
    LaunchedEffect(retryKey.intValue) {
        // Loading is raised and the old error cleared first, so the when below shows the spinner
        // rather than a stale error during the reload.
        isLoading.value = true
        errorMessage.value = null
        // A failure leaves users untouched, so an earlier successful list is kept, and a null
        // exception message becomes "加载失败". Loading is lowered after either branch.
        ApiService.getLeaderboard()
            .onSuccess { users.value = it }
            .onFailure { errorMessage.value = it.message ?: "加载失败" }
        isLoading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("听歌排行榜", fontWeight = FontWeight.Medium) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val list = users.value
            // Order matters: loading wins over error, and error wins over data. A failed retry
            // therefore shows the error even while an earlier list is still held.
            when {
                isLoading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = primary)
                errorMessage.value != null ->
                    CenteredPrompt(errorMessage.value ?: "", MaterialTheme.colorScheme.error, { retryKey.intValue++ }) { Text("重试") }
                list.isEmpty() -> Text("暂无排行数据", color = textSecondary, modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Items are keyed through the userId selector passed here. Compose lazy lists
                    // require unique keys, so two entries with the same userId would fail at
                    // runtime.
                    items(
                        list.size,
                        key = LeaderboardItemKey({ _, user -> user.userId }, list),
                        contentType = LeaderboardItemContentType(list)
                    ) { LeaderboardItemContent(list, onNavigateToUser)(this, it) }
                }
            }
        }
    }
}
