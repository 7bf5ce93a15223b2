/*
 * Shows a user's public profile, which may be the signed-in user's own. It starts from the cached
 * copy in HomeDataManager and then fetches a fresh one in a LaunchedEffect. Below the header it
 * draws one of three things: the profile content, a spinner, or an error with a retry button.
 * PublicProfileContent builds three sections in a fixed order, and each one is either a clickable
 * EntrySection or a HiddenSection placeholder. A clicked section hands its full list to
 * SharedViewData, because the navigation callbacks carry no arguments.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.model.PublicProfile
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.data.preferences.SharedViewData

/**
 * 用户个人主页
 * 按对方的隐私设置展示听歌统计、收藏与播放历史；收藏与历史以只读方式打开
 */
@Composable
fun UserProfileScreen(
    userId: Int,
    onBack: () -> Unit,
    onNavigateToFavorites: () -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToAvatarDetail: (String, Boolean) -> Unit,
    onNavigateToBackgroundDetail: (String, Boolean) -> Unit
) {
    // A cached profile renders at once, so the screen is not blank while the fresh copy loads.
    var profile by remember { mutableStateOf(HomeDataManager.getCachedPublicProfile(userId)) }
    // The spinner is only ever needed when nothing was cached, because a non-null profile takes
    // precedence in the when below.
    var isLoading by remember { mutableStateOf(profile == null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Bumping this key restarts the LaunchedEffect, which is the only way the fetch runs again.
    var retryKey by remember { mutableIntStateOf(0) }
    // Passed to the avatar and background detail screens along with the image path.
    val isOwn = userId == SessionManager.currentUserId

    // Runs on first composition and again whenever userId or retryKey changes; changing a key
    // cancels a fetch still in flight.
    LaunchedEffect(userId, retryKey) {
        errorMessage = null
        // A failure is shown only when there is no profile at all, so a stale cached profile stays
        // on screen after a failed refresh; an exception without a message falls back to a fixed
        // text.
        HomeDataManager.getPublicProfile(userId)
            .onSuccess { profile = it }
            .onFailure { if (profile == null) errorMessage = it.message ?: "加载失败" }
        // Cleared after both success and failure, so that without a profile the when falls through
        // to the error branch.
        isLoading = false
    }

    // Copied to a local val so the when and the click lambdas can smart-cast it and see one
    // consistent value.
    val current = profile
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Until a profile exists, the header receives a null user and both click lambdas do
        // nothing.
        ProfileHeader(
            user = current?.user,
            onBack = onBack,
            onAvatarClick = { current?.let { onNavigateToAvatarDetail(it.user.avatar, isOwn) } },
            onBackgroundClick = { current?.let { onNavigateToBackgroundDetail(it.user.background, isOwn) } }
        ) {}
        when {
            // Content wins over loading and error, so a failed retry never hides data that is
            // already shown.
            current != null -> PublicProfileContent(current, userId, onNavigateToFavorites, onNavigateToHistory)
            isLoading -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(errorMessage ?: "加载失败", color = MaterialTheme.colorScheme.error)
                // Sets isLoading first so the spinner replaces the error while the relaunched
                // effect runs.
                TextButton(onClick = { isLoading = true; retryKey++ }) { Text("重试") }
            }
        }
    }
}

/**
 * A section shows when its privacy flag is not false and its data is non-null; a missing privacy
 * object or a missing flag counts as shown. For example, privacy null with five favorites gives a
 * card summarising 5 songs and previewing the first three.
 */
@Composable
private fun PublicProfileContent(
    profile: PublicProfile,
    userId: Int,
    onNavigateToFavorites: () -> Unit,
    onNavigateToHistory: () -> Unit
) {
    val privacy = profile.privacy
    val stats = profile.stats
    // 隐私关闭或服务器未返回数据时都视为隐藏
    if (privacy?.showListeningStats != false && stats != null) {
        ListeningStatsCard(stats.totalSeconds, stats.todaySeconds, stats.totalSongs, null)
    } else {
        HiddenSection("听歌统计", "对方未公开听歌统计")
    }
    val favorites = profile.favorites
    if (privacy?.showFavorites != false && favorites != null) {
        // The summary counts the whole list, but the preview shows at most the first three entries
        // as title - artist; an empty list still gives a clickable card with a count of 0 and no
        // preview lines.
        EntrySection("TA的收藏", "${favorites.size}首歌曲", favorites.take(3).map { "${it.music_title} - ${it.music_artist}" }) {
            // The list and the owner's id go into SharedViewData before navigating, since
            // onNavigateToFavorites takes no arguments.
            SharedViewData.setFavorites(favorites, userId)
            onNavigateToFavorites()
        }
    } else {
        HiddenSection("TA的收藏", "对方未公开收藏")
    }
    val history = profile.history
    if (privacy?.showPlayHistory != false && history != null) {
        EntrySection("最近播放", "${history.size}首歌曲", history.take(3).map { "${it.music_title} - ${it.music_artist}" }) {
            // Same hand-off as for favorites, using the history slot.
            SharedViewData.setHistory(history, userId)
            onNavigateToHistory()
        }
    } else {
        HiddenSection("最近播放", "对方未公开播放历史")
    }
    Spacer(Modifier.height(24.dp))
}

/**
 * The whole card is clickable. The title's weight pushes the summary and the arrow icon to the end
 * of the row, and each preview line is cut to one line.
 */
@Composable
private fun EntrySection(title: String, summary: String, preview: List<String>, onClick: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                Text(summary, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                EnterIcon()
            }
            preview.forEach {
                Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
        }
    }
}

/**
 * Uses the same card padding and shape as EntrySection, but it has no click action and no icon.
 */
@Composable
private fun HiddenSection(title: String, hint: String) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            Text(hint, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
