/*
 * Draws the now-playing screen for the shared MusicPlayer: a top bar with collapse, favorite and
 * download controls, then the cover disk, title and artist, a seek slider with times, and the
 * playback buttons. Player, settings, download, favorite and session flows are collected as
 * Compose state, so any change in them recomposes the screen. Three local flags open overlays
 * drawn over the main column: the playlist sheet, the functions sheet and the first-download guide
 * dialog. Back closes the sheets first. Actions call the player, the managers or the navigation
 * callbacks, and failures are reported with short toasts.
 */
package cn.net.rennerex.music.android.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.preferences.FavoriteManager
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.data.preferences.SettingsManager
import cn.net.rennerex.music.android.data.preferences.SettingsManager.PlayerDiskStyle
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.player.PlayerState
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.secondary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// ============================================================
// 播放页：封面（按播放盘样式）、歌名歌手、进度条、播放控制、播放列表与功能栏、下载与收藏
// ============================================================

/** 读取播放状态的当前值 */
fun playerScreenState(playerState: State<PlayerState>): PlayerState = playerState.value

/** 显示或隐藏播放列表 */
fun setShowPlaylist(showPlaylist: MutableState<Boolean>, value: Boolean) {
    // Writing through the MutableState holder makes every composable that read showPlaylist.value
    // recompose. PlayerScreen uses this to open the sheet and to close it from back, the scrim and
    // the close button.
    showPlaylist.value = value
}

/**
 * 播放页面。收起按钮返回上一页；评论、播放历史、TV遥控与音乐设置从功能栏进入。
 */
@Composable
fun PlayerScreen(
    onBack: () -> Unit,
    onNavigateToComments: (Int, String) -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToTVRemote: () -> Unit,
    onNavigateToPlayerSettings: () -> Unit
) {
    val context = LocalContext.current
    // 播放/导航/Toast 要在主线程继续（测试里组合的协程上下文不一定是主线程）
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // The playerState flow is kept as a State holder rather than a delegated value, so the same
    // holder can also be passed to the playlist rows.
    val player = MusicPlayer.getInstance()
    val playerState = player.playerState.collectAsState()
    val diskStyle by SettingsManager.playerDiskStyle.collectAsState()
    val downloadStates by MusicDownloadManager.downloadStates.collectAsState()
    val downloadedList by MusicDownloadManager.downloadedMusicList.collectAsState()
    val favoriteIds by FavoriteManager.favoriteIds.collectAsState()
    val isLoggedIn by SessionManager.isLoggedIn.collectAsState()
    // Remembered once with the current context; it decides whether the guide dialog comes before a
    // download starts.
    val guideManager = remember { DownloadGuideManager(context) }
    val showPlaylist = remember { mutableStateOf(false) }
    var showFunctions by remember { mutableStateOf(false) }
    var showGuide by remember { mutableStateOf(false) }
    // 拖动进度条时的位置（0..1），松手后才真正跳转
    var dragValue by remember { mutableStateOf<Float?>(null) }

    // Snapshot of the player state for this composition. music is null when nothing is loaded, and
    // then only the placeholder text is shown below.
    val state = playerScreenState(playerState)
    val music = state.currentMusic

    // Enabled only while a sheet is open, so back closes both sheets. With no sheet open the
    // handler is disabled and back is left to other handlers.
    BackHandler(enabled = showPlaylist.value || showFunctions) {
        setShowPlaylist(showPlaylist, false)
        showFunctions = false
    }
    // Runs again when the song or the login state changes, and refreshes the favorite flag for the
    // current song id only. When logged out no request is made, and the heart follows whatever
    // favoriteIds already holds.
    LaunchedEffect(music?.id, isLoggedIn) {
        if (music != null && isLoggedIn) FavoriteManager.refresh(listOf(music.id))
    }

    // Used by both the download button and the guide dialog. It toasts at once and then starts the
    // download. The error callback is posted through the main executor, so the failure toast runs
    // on the main thread whichever thread calls back.
    val startDownload: (Music) -> Unit = { song ->
        Toast.makeText(context, "开始下载：${song.title}", Toast.LENGTH_SHORT).show()
        MusicDownloadManager.startDownload(song, onError = { msg ->
            ContextCompat.getMainExecutor(context).execute {
                Toast.makeText(context, "下载失败：$msg", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // The main column comes first and the overlays later in the same Box, so the sheets and their
    // scrim draw on top of it.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = ComposableSingletonsPlayerScreen.collapseIcon)
                Spacer(Modifier.weight(1f))
                // The favorite and download controls appear only when a song is loaded; the
                // collapse button is always shown.
                if (music != null) {
                    val isFavorite = music.id in favoriteIds
                    // A tap while logged out only shows a toast. Otherwise the toggle runs in the
                    // main-dispatched scope, and the icon changes once favoriteIds emits the new
                    // set.
                    IconButton(onClick = {
                        if (!isLoggedIn) {
                            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                        } else {
                            scope.launch {
                                FavoriteManager.toggleFavorite(music.id).onFailure {
                                    Toast.makeText(context, "操作失败：${it.message}", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }) {
                        Icon(
                            if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            if (isFavorite) "取消收藏" else "收藏",
                            tint = if (isFavorite) Color(0xFFFF4444) else MaterialTheme.colorScheme.onSurface
                        )
                    }
                    // Only a state that is currently downloading counts here. Any other entry in
                    // downloadStates falls through to the plain download button.
                    val downloading = downloadStates[music.id]?.takeIf { it.isDownloading }
                    when {
                        // Order matters: a song already in the downloaded list shows the done icon
                        // with a no-op click, even if downloadStates still holds an entry for it.
                        downloadedList.any { it.musicId == music.id } ->
                            IconButton(onClick = {}, content = ComposableSingletonsPlayerScreen.downloadedIcon)
                        // Progress arrives as a percentage, so 45 fills 0.45 of the 24 dp ring,
                        // which is centred in a 48 dp box.
                        downloading != null -> Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(
                                progress = { downloading.progress / 100f },
                                modifier = Modifier.size(24.dp),
                                color = primary
                            )
                        }
                        else -> IconButton(onClick = {
                            if (guideManager.shouldShowGuide()) showGuide = true else startDownload(music)
                        }, content = ComposableSingletonsPlayerScreen.downloadIcon)
                    }
                }
            }

            // With no song, the placeholder takes the remaining height and return@Column skips the
            // disk, slider and controls.
            if (music == null) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text("暂无正在播放的歌曲", color = textSecondary)
                }
                return@Column
            }

            // weight(1f) gives the disk all the height left over after the text, slider and button
            // rows.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                PlayerDisk(music.cover, diskStyle, state.isPlaying)
            }
            Text(
                music.title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(music.artist, color = textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(16.dp))

            // A negative duration is clamped to 0, and a zero duration gives progress 0 instead of
            // dividing by it. For example, position 50,000 ms of 200,000 ms gives 0.25.
            val duration = state.duration.coerceAtLeast(0L)
            val progress = if (duration > 0) (state.currentPosition.toFloat() / duration).coerceIn(0f, 1f) else 0f
            // While dragValue is set, the thumb follows the finger and ignores player updates. On
            // release, 0.5 of a 200,000 ms track seeks to 100,000 ms, then dragValue is cleared so
            // the thumb follows playback again.
            Slider(
                value = dragValue ?: progress,
                onValueChange = { dragValue = it },
                onValueChangeFinished = {
                    dragValue?.let { player.seekTo((it * duration).toInt()) }
                    dragValue = null
                },
                colors = SliderDefaults.colors(thumbColor = primary, activeTrackColor = primary)
            )
            Row(Modifier.fillMaxWidth()) {
                // During a drag the left label previews the target time instead of the current
                // position. For example, 0.5 of 200,000 ms shows 01:40.
                val shown = dragValue?.let { (it * duration).toLong() } ?: state.currentPosition
                Text(formatTime(shown), color = textSecondary, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.weight(1f))
                Text(formatTime(duration), color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }

            Row(
                Modifier.fillMaxWidth().padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { setShowPlaylist(showPlaylist, true) }, content = ComposableSingletonsPlayerScreen.playlistIcon)
                IconButton(onClick = { player.playPrevious() }, modifier = Modifier.size(56.dp), content = ComposableSingletonsPlayerScreen.previousIcon)
                // Previous, play/pause and next only call the player. The icon below flips when
                // the next PlayerState reports a new isPlaying.
                IconButton(
                    onClick = { player.togglePlayPause() },
                    modifier = Modifier.size(64.dp).clip(CircleShape).background(primary)
                ) {
                    Icon(
                        if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (state.isPlaying) "暂停" else "播放",
                        modifier = Modifier.size(36.dp),
                        tint = Color.White
                    )
                }
                IconButton(onClick = { player.playNext() }, modifier = Modifier.size(56.dp), content = ComposableSingletonsPlayerScreen.nextIcon)
                IconButton(onClick = { showFunctions = true }, content = ComposableSingletonsPlayerScreen.functionsIcon)
            }
            Spacer(Modifier.height(16.dp))
        }

        // The header count and the rows read state.playlist on each recomposition, so queue
        // changes show while the sheet is open.
        if (showPlaylist.value) {
            PlayerSheet(onDismiss = { setShowPlaylist(showPlaylist, false) }) {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    ComposableSingletonsPlayerScreen.playlistHeaderIcon()
                    Spacer(Modifier.width(8.dp))
                    Text("共${state.playlist.size}首", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    TextButton(onClick = { setShowPlaylist(showPlaylist, false) }, content = ComposableSingletonsPlayerScreen.closePlaylistLabel)
                }
                val items = state.playlist
                // Rebuilt only when the playlist list changes. It receives the State holder and
                // showPlaylist rather than their values, so progress ticks do not rebuild it.
                val itemContent = remember(items) { PlayerPlaylistItemContent(items, playerState, showPlaylist) }
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    // Keys combine index and id, so the same song queued twice still gets distinct
                    // keys: id 7 at indexes 2 and 5 gives "2-7" and "5-7". LazyColumn requires
                    // keys to be unique.
                    items(
                        count = items.size,
                        key = IndexedItemKeyAt({ i, m -> "$i-${m.id}" }, items),
                        contentType = NoIndexedContentType(items)
                    ) { index -> itemContent(this, index) }
                }
            }
        }

        // Also needs a song, because the comments entry passes its id and title.
        if (showFunctions && music != null) {
            PlayerSheet(onDismiss = { showFunctions = false }) {
                // Closes the functions sheet before calling the navigation target, so it is not
                // left open when this screen shows again.
                val open: (() -> Unit) -> Unit = { target ->
                    showFunctions = false
                    target()
                }
                Column(Modifier.weight(1f).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    FunctionCard(Icons.AutoMirrored.Filled.Comment, "评论") {
                        open { onNavigateToComments(music.id, music.title) }
                    }
                    // The history entry is a Card with ready-made content instead of a
                    // FunctionCard, but it still opens through the same open helper.
                    Card(onClick = { open(onNavigateToHistory) }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsPlayerScreen.historyCardContent)
                    FunctionCard(Icons.Filled.Tv, "TV遥控器") { open(onNavigateToTVRemote) }
                    FunctionCard(Icons.Filled.Settings, "音乐设置") { open(onNavigateToPlayerSettings) }
                }
                TextButton(
                    onClick = { showFunctions = false },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    content = ComposableSingletonsPlayerScreen.closeFunctionsLabel
                )
            }
        }

        // Shown only after a download tap when the guide manager asks for it. Tapping outside just
        // closes it, without marking it shown or starting the download.
        if (showGuide && music != null) {
            val proceed: () -> Unit = {
                showGuide = false
                startDownload(music)
            }
            // Both buttons mark the guide as shown and then start the download. The second button
            // also sets don't-show-again.
            AlertDialog(
                onDismissRequest = { showGuide = false },
                icon = ComposableSingletonsPlayerScreen.downloadGuideIcon,
                title = ComposableSingletonsPlayerScreen.downloadGuideTitle,
                text = ComposableSingletonsPlayerScreen.downloadGuideText,
                confirmButton = {
                    TextButton(onClick = {
                        guideManager.markAsShown()
                        proceed()
                    }, content = ComposableSingletonsPlayerScreen.gotItLabel)
                },
                dismissButton = {
                    TextButton(onClick = {
                        guideManager.markAsShown()
                        guideManager.setDontShowAgain()
                        proceed()
                    }, content = ComposableSingletonsPlayerScreen.dontShowAgainLabel)
                }
            )
        }
    }
}

/** 引导步骤：圆形序号 + 标题 + 说明 */
@Composable
fun GuideStep(number: Int, title: String, description: String) {
    // The number sits in a 28 dp circle filled with primary at 15% alpha, with the title and
    // description stacked beside it.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(28.dp).clip(CircleShape).background(primary.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Text("$number", color = primary, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
            Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** 功能栏条目，与播放历史条目同样的布局 */
@Composable
private fun FunctionCard(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The icon and label are centred and both use the secondary colour. The icon has no content
    // description, so the label alone describes the entry.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, null, Modifier.size(24.dp), tint = secondary)
            Spacer(Modifier.width(8.dp))
            Text(label, color = secondary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** 底部弹出面板：点击遮罩关闭 */
@Composable
private fun PlayerSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The full-screen scrim dims the page with 40% black and calls onDismiss when tapped. The
    // remembered interaction source with a null indication gives the scrim no ripple.
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
    ) {
        // The panel is anchored to the bottom at 60% of the available height, with only its top
        // corners rounded.
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.6f),
            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
        ) {
            Column(Modifier.padding(top = 8.dp), content = content)
        }
    }
}

/**
 * 封面按播放盘样式绘制：圆形/方形、旋转/静止，唱片机样式为黑胶唱片中间嵌封面（方形唱片机另有唱臂）。
 * 只在播放时旋转。
 */
@Composable
private fun PlayerDisk(cover: String, style: PlayerDiskStyle, isPlaying: Boolean) {
    // Every style except the two static ones rotates, including both record-player styles.
    val rotates = style != PlayerDiskStyle.CIRCLE_STATIC && style != PlayerDiskStyle.SQUARE_STATIC
    // The infinite transition is composed only while the disk rotates and the song plays. On pause
    // this branch is left and the angle returns to 0, so the next start begins from 0 again. One
    // turn takes 20,000 ms, about 18 degrees per second.
    val angle = if (rotates && isPlaying) {
        rememberInfiniteTransition(label = "disk").animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(20000, easing = LinearEasing)),
            label = "angle"
        ).value
    } else 0f
    // The two record styles wrap the cover in a dark disc. Only the square styles clip the cover
    // to rounded corners; all other styles clip it to a circle.
    val isRecord = style == PlayerDiskStyle.RECORD_PLAYER || style == PlayerDiskStyle.CIRCLE_RECORD_PLAYER
    val coverShape: Shape = when (style) {
        PlayerDiskStyle.SQUARE_ROTATE, PlayerDiskStyle.SQUARE_STATIC -> RoundedCornerShape(16.dp)
        else -> CircleShape
    }
    // Shared cover drawing. The cover string goes through ApiService.getFullUrl before Coil loads
    // it, and Crop fills the clipped shape.
    val coverImage = @Composable { modifier: Modifier ->
        AsyncImage(
            model = ApiService.getFullUrl(cover),
            contentDescription = null,
            modifier = modifier.clip(coverShape),
            contentScale = ContentScale.Crop
        )
    }
    // The square frame is 80% of the width. In record mode the disc is 92% of the frame and the
    // cover 62% of the disc, about 57% of the frame.
    Box(Modifier.fillMaxWidth(0.8f).aspectRatio(1f), contentAlignment = Alignment.Center) {
        if (!isRecord) {
            // Without a record, the cover image itself rotates.
            coverImage(Modifier.fillMaxSize().rotate(angle))
        } else {
            // With a record, the rotation sits on the disc, so the inset cover turns with it.
            Box(
                Modifier.fillMaxSize(0.92f).rotate(angle).clip(CircleShape).background(Color(0xFF111111))
                    .border(6.dp, Color(0xFF2A2A2A), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                coverImage(Modifier.fillMaxSize(0.62f))
            }
            // Only the square record-player style draws an arm at the top-right. It tilts 25
            // degrees while playing and stands upright when paused.
            if (style == PlayerDiskStyle.RECORD_PLAYER) {
                // 唱臂：播放时落到唱片上
                Box(
                    Modifier.align(Alignment.TopEnd).offset(x = (-8).dp)
                        .rotate(if (isPlaying) 25f else 0f)
                        .size(width = 6.dp, height = 110.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(textSecondary)
                )
            }
        }
    }
}

/** 毫秒格式化为 mm:ss */
private fun formatTime(ms: Long): String {
    // Integer division drops the leftover milliseconds, and minutes are not wrapped into hours:
    // 125,000 ms shows 02:05 and 3,725,000 ms shows 62:05.
    val seconds = ms / 1000
    return "%02d:%02d".format(seconds / 60, seconds % 60)
}
