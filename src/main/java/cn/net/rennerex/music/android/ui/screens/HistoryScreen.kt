/*
 * Provides shared song-list pieces and the play-history screen. SongRow lays out a cover, two text
 * lines and a trailing slot, which both FavoriteRow and HistoryRow fill. CenteredPrompt is the
 * centered message plus button used for both the login and retry states. HistoryScreen follows the
 * same pattern as the favorites page: it fixes read-only mode once from SharedViewData and loads
 * history from ApiService only for the user's own view while logged in. It then shows a single
 * state, and offers clearing the history behind a confirmation dialog.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.PlayHistoryItem
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.data.preferences.SharedViewData
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** 歌曲行的封面（列表共用） */
@Composable
internal fun SongCover(cover: String) {
    // The fixed 48dp size is part of the 76dp divider inset that SongRow uses.
    AsyncImage(
        model = ApiService.getFullUrl(cover), contentDescription = null, contentScale = ContentScale.Crop,
        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp))
    )
}

/** 歌曲行（列表共用）：封面、歌名与副标题，右侧放 [trailing]；不是最后一行时下方加分隔线 */
@Composable
internal fun SongRow(
    cover: String,
    title: String,
    subtitle: String,
    isLast: Boolean,
    endPadding: Dp,
    onClick: () -> Unit,
    trailing: @Composable RowScope.() -> Unit
) {
    // Because clickable comes before padding in the modifier chain, the whole row, padding
    // included, reacts to taps. endPadding lets each caller set the right gap, for example 16dp
    // for history and 4dp for favorites.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 16.dp, end = endPadding, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SongCover(cover)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, fontSize = 12.sp, color = textSecondary, maxLines = 1)
        }
        trailing()
    }
    // The divider starts at 76dp = 16dp start padding + 48dp cover + 12dp spacer, so it lines up
    // under the text rather than the cover. The last row gets no divider.
    if (!isLast) HorizontalDivider(Modifier.padding(start = 76.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
}

/** 居中的提示文字 + 按钮（列表页共用）：未登录时“去登录”，加载失败时“重试” */
@Composable
internal fun BoxScope.CenteredPrompt(text: String, color: Color, onClick: () -> Unit, buttonContent: @Composable RowScope.() -> Unit) {
    // align(Alignment.Center) works only because this is a BoxScope extension, so callers must
    // invoke it inside a Box.
    Column(
        Modifier.align(Alignment.Center),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text, color = color)
        Button(onClick = onClick, content = buttonContent)
    }
}

/** 播放历史中的一首歌：封面、歌名、歌手与播放时间 */
@Composable
fun HistoryRow(item: PlayHistoryItem, isLast: Boolean, onClick: () -> Unit) {
    // played_at is shown exactly as the item holds it, with no formatting.
    SongRow(item.music_cover, item.music_title, item.music_artist, isLast, 16.dp, onClick) {
        Text(item.played_at, fontSize = 11.sp, color = textSecondary)
    }
}

/**
 * 播放历史页面
 * 自己的历史：未登录时提示“去登录”，可清空；从他人主页打开时只读展示 [SharedViewData.history]
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(onBack: () -> Unit, onNavigateToLogin: () -> Unit) {
    // Same mode rules as the favorites screen: read-only needs both the flag and a non-null shared
    // history, and both are read only on first composition.
    val shared = remember { SharedViewData.history }
    val isReadOnly = remember { SharedViewData.isReadOnly && shared != null }
    val title = remember { if (isReadOnly) SharedViewData.viewTitle else "播放历史" }
    // The dispose result comes from ClearSharedViewOnDispose and runs when this screen leaves
    // composition.
    DisposableEffect(Unit) { ClearSharedViewOnDispose() }

    val isLoggedIn by SessionManager.isLoggedIn.collectAsState()
    val scope = rememberCoroutineScope()
    val history = remember { mutableStateOf(shared.orEmpty()) }
    // True at start in own mode so the spinner shows before the first fetch. The logged-out prompt
    // still takes priority over it in the when below.
    val isLoading = remember { mutableStateOf(!isReadOnly) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val showClearConfirm = remember { mutableStateOf(false) }
    val retryKey = remember { mutableIntStateOf(0) }

    // Fetches again when the login state changes or when Retry increments retryKey. Read-only and
    // logged-out views never make a request.
    LaunchedEffect(isLoggedIn, retryKey.intValue) {
        if (isReadOnly || !isLoggedIn) return@LaunchedEffect
        isLoading.value = true
        errorMessage.value = null
        ApiService.getPlayHistory()
            .onSuccess { history.value = it.list }
            .onFailure { errorMessage.value = it.message ?: "加载失败" }
        // Cleared after success and after failure alike, so either the list or the
        // error-with-Retry prompt can replace the spinner.
        isLoading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Medium) },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsHistoryScreen.backIcon) },
                actions = {
                    if (!isReadOnly && isLoggedIn && history.value.isNotEmpty()) {
                        // The clear button exists only for the user's own history, while logged in
                        // and with at least one item, so the confirmation dialog never opens on an
                        // empty or shared list.
                        IconButton(onClick = { showClearConfirm.value = true }, content = ComposableSingletonsHistoryScreen.clearIcon)
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val items = history.value
            // The first matching branch wins: login prompt, spinner, error, empty text, then the
            // list.
            when {
                !isReadOnly && !isLoggedIn ->
                    CenteredPrompt("登录后查看播放历史", textSecondary, onNavigateToLogin, ComposableSingletonsHistoryScreen.loginLabel)
                isLoading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = primary)
                errorMessage.value != null -> CenteredPrompt(
                    errorMessage.value ?: "", MaterialTheme.colorScheme.error, { retryKey.intValue++ },
                    ComposableSingletonsHistoryScreen.retryLabel
                )
                items.isEmpty() -> Text("暂无播放历史", color = textSecondary, modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // The lambda given to HistoryItemKey picks each item's id, which must be
                    // unique because LazyColumn rejects duplicate keys. HistoryItemContent
                    // receives the history state itself, not only the current list.
                    items(
                        items.size,
                        key = HistoryItemKey({ _, item -> item.id }, items),
                        contentType = HistoryItemContentType(items)
                    ) { HistoryItemContent(items, history)(this, it) }
                }
            }
        }
    }

    // Confirming closes the dialog first, then launches ClearHistoryAction in the screen's
    // coroutine scope, which is cancelled if the screen leaves composition.
    if (showClearConfirm.value) {
        AlertDialog(
            onDismissRequest = { showClearConfirm.value = false },
            title = ComposableSingletonsHistoryScreen.clearConfirmTitle,
            text = ComposableSingletonsHistoryScreen.clearConfirmText,
            confirmButton = {
                TextButton(onClick = {
                    showClearConfirm.value = false
                    scope.launch { ClearHistoryAction(history)() }
                }, content = ComposableSingletonsHistoryScreen.clearConfirmLabel)
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirm.value = false }, content = ComposableSingletonsHistoryScreen.cancelLabel)
            }
        )
    }
}
