/*
 * Loads one album by id and shows a spinner or an error with retry until it arrives. Then it shows
 * a lazy list: a header, a play-all and download row, and one row per song. The load runs in an
 * effect keyed on the id and a reload counter, and retry bumps the counter to restart it.
 * "Download all" runs in a screen-scoped coroutine while an isDownloading flag disables its
 * button. The file also defines the detail-page pieces it uses: the top bar, the loading/error
 * box, the header and the action row.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.Album
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

// ============================================================
// 专辑详情：专辑信息 + 歌曲列表，点击歌曲从该首开始播放，可全部下载
// ============================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumDetailScreen(
    albumId: Int,
    onBack: () -> Unit,
    onNavigateToPlayer: () -> Unit
) {
    // Stays null until the first successful load; a failure only sets errorMessage, so the
    // loading/error branch keeps showing.
    val album = remember { mutableStateOf<Album?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // 每次点"重试"加一，重新触发加载
    val reloadKey = remember { mutableIntStateOf(0) }
    val isDownloading = remember { mutableStateOf(false) }
    // Collected from the player singleton so song rows recompose when playback changes.
    val playerState = MusicPlayer.getInstance().playerState.collectAsState()
    val scope = rememberCoroutineScope()

    // A change of albumId or reloadKey cancels any running load and starts a new one. Clearing the
    // error first turns the error view back into a spinner during a retry. For example, a load
    // fails and the error shows; retry moves reloadKey from 0 to 1; the effect restarts with error
    // null, so the spinner shows.
    LaunchedEffect(albumId, reloadKey.intValue) {
        errorMessage.value = null
        ApiService.getAlbumDetail(albumId)
            .onSuccess { album.value = it }
            .onFailure { errorMessage.value = "加载失败：${it.message}" }
    }

    Scaffold(
        topBar = { DetailTopBar(album.value?.name ?: "专辑详情", onBack) }
    ) { padding ->
        val current = album.value
        // Returning from the content lambda draws nothing else until an album exists.
        if (current == null) {
            DetailLoadingOrError(padding, errorMessage.value) { reloadKey.intValue++ }
            return@Scaffold
        }
        // A null musicList counts as empty: play-all and download are disabled and no song rows
        // appear.
        val musics = current.musicList ?: emptyList()
        // Keyed on the list and callback, so the item-content object is rebuilt only when one of
        // them changes, not on every recomposition.
        val itemContent = remember(musics, onNavigateToPlayer) {
            AlbumItemContent(musics, musics, onNavigateToPlayer, playerState)
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                AlbumHeader(current)
                // The play-all handler is built from the whole list with index 0, the first song.
                DetailActionRow(AlbumPlayAction(musics, 0, onNavigateToPlayer), musics.isNotEmpty()) {
                    OutlinedButton(
                        onClick = {
                            isDownloading.value = true
                            scope.launch { AlbumDownloadAllAction(musics, isDownloading)() }
                        },
                        enabled = musics.isNotEmpty() && !isDownloading.value
                    ) {
                        Icon(Icons.Default.Download, contentDescription = null)
                        Text(if (isDownloading.value) "下载中..." else "全部下载")
                    }
                }
            }
            // Keys join position and id; for example, index 2 with id 57 gives "2-57". The index
            // prefix keeps keys unique if one song id appears twice, which LazyColumn requires.
            items(
                count = musics.size,
                key = AlbumItemKey(musics) { i, m -> "$i-${m.id}" },
                contentType = AlbumItemContentType(musics)
            ) { index -> with(itemContent) { invoke(index) } }
        }
    }
}

@Composable
private fun AlbumHeader(album: Album) {
    // The loaded list size wins over song_count; for example, 12 loaded songs with song_count 15
    // shows 12. song_count is used only when musicList is null.
    DetailHeader(album.cover, album.name, album.musicList?.size ?: album.song_count, album.play_count, album.description) {
        Text(album.artist, color = primary, style = MaterialTheme.typography.bodyMedium)
        // 发行日期 · 流派 · 语言，缺省的项不显示
        val meta = listOfNotNull(album.release_date, album.genre, album.language).filter { it.isNotBlank() }
        if (meta.isNotEmpty()) {
            Text(meta.joinToString(" · "), color = textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// ==================== 专辑、歌单详情页共用 ====================

/** 详情页顶栏：标题 + 返回按钮，可附加右侧操作 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DetailTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // The title is kept to one ellipsized line so a long name can't crowd the back button; actions
    // default to none.
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        },
        actions = actions
    )
}

/** 详情尚未加载到时：加载中显示进度，失败显示错误与“重试” */
@Composable
internal fun DetailLoadingOrError(padding: PaddingValues, error: String?, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
        // A null error means still loading; the retry action is the caller's, and this box doesn't
        // change the error itself.
        if (error == null) {
            LoadingBox()
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(error, color = textSecondary)
                TextButton(onClick = onRetry) { Text("重试", color = primary) }
            }
        }
    }
}

/** 详情页头部：封面、名称、[subtitle]、歌曲数与播放次数、简介 */
@Composable
internal fun DetailHeader(
    cover: String,
    name: String,
    songCount: Int,
    playCount: Int,
    description: String?,
    subtitle: @Composable ColumnScope.() -> Unit
) {
    Row(Modifier.padding(16.dp)) {
        // The cover path is expanded with getFullUrl before loading, then cropped to fill a 120dp
        // rounded square.
        AsyncImage(
            model = ApiService.getFullUrl(cover),
            contentDescription = name,
            modifier = Modifier
                .size(120.dp)
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(16.dp))
        Column {
            Text(name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            subtitle()
            // Counts are shown as passed in; the caller decides which count to use.
            Text(
                "${songCount}首歌曲 · ${playCount}次播放",
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            // A null or blank description hides both its spacer and the text; a long one is cut to
            // three lines.
            description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, color = textSecondary, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** “播放全部”按钮，右侧接着 [downloadButton] */
@Composable
internal fun DetailActionRow(onPlayAll: () -> Unit, enabled: Boolean, downloadButton: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // enabled affects only this button; the download slot handles its own enabled state.
        Button(
            onClick = onPlayAll,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = primary)
        ) {
            Icon(Icons.Default.PlayArrow, contentDescription = null)
            Text("播放全部")
        }
        downloadButton()
    }
}
