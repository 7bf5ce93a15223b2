/*
 * Renders the download screen from four MusicDownloadManager flows: in-progress states, downloaded
 * songs, downloaded playlists and the total size. One tab lists songs in progress above finished
 * ones, and the other lists saved playlists; both feed the row composables at the bottom. A delete
 * or clear-all request only sets a piece of state that shows a confirmation dialog. Confirming
 * closes the dialog first and then launches the actual deletion in the screen's coroutine scope.
 * Playing a saved playlist replaces the player queue with its downloaded songs and then opens the
 * player.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textPrimary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * 下载管理页面
 * 歌曲列表（正在下载 + 已下载）和已下载歌单两个标签，删除、取消、清空全部
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadedMusicScreen(
    onBack: () -> Unit,
    onNavigateToPlayer: () -> Unit,
    onNavigateToPlaylist: (Int) -> Unit
) {
    // Coroutines launched here are cancelled when the screen leaves composition, so a deletion
    // still running at that point is stopped.
    val scope = rememberCoroutineScope()
    val downloadStates by MusicDownloadManager.downloadStates.collectAsState()
    val downloadedList by MusicDownloadManager.downloadedMusicList.collectAsState()
    val downloadedPlaylists by MusicDownloadManager.downloadedPlaylists.collectAsState()
    val totalSize by MusicDownloadManager.totalDownloadSize.collectAsState()
    // Recomputed on every recomposition from the state map; entries whose isDownloading is false
    // are left out of the in-progress section.
    val downloading = downloadStates.values.filter { it.isDownloading }
    // Plain remember, so the tab resets to songs when the screen is recreated.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Each nullable id is both the visibility flag and the target of its confirmation dialog; null
    // hides the dialog.
    val deleteMusicId = remember { mutableStateOf<Int?>(null) }
    val deletePlaylistId = remember { mutableStateOf<Int?>(null) }
    val showClearAll = remember { mutableStateOf(false) }
    // Raised when a single-song deletion is confirmed and passed to the deleting coroutine; while
    // it is true, the confirm button is disabled.
    val isDeleting = remember { mutableStateOf(false) }

    // 播放歌单：以已下载的本地文件组成播放队列
    val onPlayPlaylist: (MusicDownloadManager.DownloadedPlaylist) -> Unit = { playlist ->
        val musics = MusicDownloadManager.getPlaylistMusicObjects(playlist.playlistId)
        if (musics.isNotEmpty()) {
            // An empty result does nothing: the queue is not changed and there is no navigation.
            // Otherwise playback starts at index 0, before the player screen opens.
            MusicPlayer.getInstance().setPlaylist(musics, 0)
            onNavigateToPlayer()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("下载管理") },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsDownloadedMusicScreen.backIcon)
                },
                actions = {
                    if (downloadedList.isNotEmpty() || downloadedPlaylists.isNotEmpty()) {
                        // Clear-all is offered only when something has finished downloading; songs
                        // still in progress do not show it on their own.
                        TextButton(
                            onClick = { showClearAll.value = true },
                            content = ComposableSingletonsDownloadedMusicScreen.clearAllButtonText
                        )
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = selectedTab.intValue) {
                Tab(
                    selected = selectedTab.intValue == 0,
                    onClick = { selectedTab.intValue = 0 },
                    text = ComposableSingletonsDownloadedMusicScreen.songsTabText,
                    icon = ComposableSingletonsDownloadedMusicScreen.songsTabIcon
                )
                Tab(
                    selected = selectedTab.intValue == 1,
                    onClick = { selectedTab.intValue = 1 },
                    text = ComposableSingletonsDownloadedMusicScreen.playlistsTabText,
                    icon = ComposableSingletonsDownloadedMusicScreen.playlistsTabIcon
                )
            }
            // The count covers finished songs only, not those still downloading; totalSize is
            // shown through formatFileSize.
            Text(
                text = "共 ${downloadedList.size} 首 · ${MusicDownloadManager.formatFileSize(totalSize)}",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = textSecondary,
                fontSize = 13.sp
            )
            if (selectedTab.intValue == 0) {
                // The song tab counts as empty only when both sections are empty.
                if (downloading.isEmpty() && downloadedList.isEmpty()) {
                    EmptyDownloadHint("暂无下载的歌曲")
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // In-progress keys are strings with a downloading_ prefix, so music 7
                        // gives "downloading_7". The finished section keys on the Int id 7, so a
                        // song present in both sections still has two distinct keys.
                        items(
                            count = downloading.size,
                            key = SongListItemsKey({ "downloading_${it.musicId}" }, downloading),
                            contentType = SongListItemsContentType(::SongListItemsNullContentType, downloading)
                        ) { index ->
                            SongListDownloadingItemContent(downloading, index)
                        }
                        // This spacer is emitted even when the in-progress section is empty.
                        item(content = ComposableSingletonsDownloadedMusicScreen.sectionSpacer)
                        // Finished songs are keyed by musicId. A row's delete callback stores that
                        // song's id, which opens the confirmation dialog below.
                        items(
                            count = downloadedList.size,
                            key = SongListDownloadedItemsKey({ it.musicId }, downloadedList),
                            contentType = SongListDownloadedItemsContentType(::SongListItemsNullContentType, downloadedList)
                        ) { index ->
                            SongListDownloadedItemContent(downloadedList, index, downloadedList, onNavigateToPlayer) { deleteMusicId.value = it }
                        }
                        // A trailing spacer ends the song list.
                        item(content = ComposableSingletonsDownloadedMusicScreen.songListBottomSpacer)
                    }
                }
            } else {
                if (downloadedPlaylists.isEmpty()) {
                    EmptyDownloadHint("暂无下载的歌单")
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                        // Playlist ids key the items. Each item draws its row and then a 12 dp
                        // spacer, so the gaps live inside the items rather than in the list's
                        // arrangement. Delete stores the playlist id, which opens its dialog.
                        items(count = downloadedPlaylists.size, key = { downloadedPlaylists[it].playlistId }) { index ->
                            PlaylistViewItemContent(downloadedPlaylists, index, onPlayPlaylist, onNavigateToPlaylist) { deletePlaylistId.value = it }
                            Spacer(modifier = Modifier.size(12.dp))
                        }
                        // A trailing spacer ends the playlist list.
                        item(content = ComposableSingletonsDownloadedMusicScreen.playlistListBottomSpacer)
                    }
                }
            }
        }
    }

    // The title is looked up in the current downloaded list; if the song has left that list,
    // orEmpty puts an empty title in the prompt.
    deleteMusicId.value?.let { musicId ->
        val title = downloadedList.find { it.musicId == musicId }?.title.orEmpty()
        // Confirming clears the id first, which closes the dialog, and raises isDeleting before
        // launching the deletion, so the dialog is gone by the time the work runs.
        AlertDialog(
            onDismissRequest = { deleteMusicId.value = null },
            icon = ComposableSingletonsDownloadedMusicScreen.deleteMusicDialogIcon,
            title = ComposableSingletonsDownloadedMusicScreen.deleteMusicDialogTitle,
            text = { Text("确定要删除《$title》的下载吗？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteMusicId.value = null
                        isDeleting.value = true
                        scope.launch { deleteMusicAndClearState(musicId, isDeleting) }
                    },
                    enabled = !isDeleting.value,
                    content = ComposableSingletonsDownloadedMusicScreen.deleteMusicConfirmText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { deleteMusicId.value = null },
                    content = ComposableSingletonsDownloadedMusicScreen.deleteMusicCancelText
                )
            }
        )
    }

    // Confirming hides the dialog and then launches deleteAllDownloads in the screen scope;
    // dismissing only hides it.
    if (showClearAll.value) {
        AlertDialog(
            onDismissRequest = { showClearAll.value = false },
            icon = ComposableSingletonsDownloadedMusicScreen.clearAllDialogIcon,
            title = ComposableSingletonsDownloadedMusicScreen.clearAllDialogTitle,
            text = { Text("确定要删除所有已下载的歌曲和歌单吗？此操作不可恢复。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearAll.value = false
                        scope.launch { deleteAllDownloads() }
                    },
                    content = ComposableSingletonsDownloadedMusicScreen.clearAllConfirmText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showClearAll.value = false },
                    content = ComposableSingletonsDownloadedMusicScreen.clearAllCancelText
                )
            }
        )
    }

    // Playlists follow the same pattern: the name is looked up by id with an empty fallback, and
    // the dialog closes before deletePlaylistFromScreen runs.
    deletePlaylistId.value?.let { playlistId ->
        val name = downloadedPlaylists.find { it.playlistId == playlistId }?.name.orEmpty()
        AlertDialog(
            onDismissRequest = { deletePlaylistId.value = null },
            icon = ComposableSingletonsDownloadedMusicScreen.deletePlaylistDialogIcon,
            title = ComposableSingletonsDownloadedMusicScreen.deletePlaylistDialogTitle,
            text = { Text("确定要删除歌单《$name》及其下载的歌曲吗？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        deletePlaylistId.value = null
                        scope.launch { deletePlaylistFromScreen(playlistId) }
                    },
                    content = ComposableSingletonsDownloadedMusicScreen.deletePlaylistConfirmText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { deletePlaylistId.value = null },
                    content = ComposableSingletonsDownloadedMusicScreen.deletePlaylistCancelText
                )
            }
        )
    }
}

/**
 * 空列表提示
 */
@Composable
private fun EmptyDownloadHint(text: String) {
    // Fills the area under the tabs and the summary so the hint sits centred.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = text, color = textSecondary)
    }
}

/**
 * 正在下载的歌曲：标题、进度条和百分比，右侧取消
 */
@Composable
internal fun DownloadingMusicItem(
    state: MusicDownloadManager.DownloadState,
    onCancel: () -> Unit
) {
    // A weighted text column takes all the width left of the cancel button.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = state.title, color = textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // progress holds a whole percentage, and dividing by 100f gives the 0–1 fraction the
            // indicator expects. For example, 45 becomes 0.45 while the label reads 下载中 45%.
            LinearProgressIndicator(
                progress = { state.progress / 100f },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                color = primary
            )
            Text(text = "下载中 ${state.progress}%", color = textSecondary, fontSize = 12.sp)
        }
        // Cancel only reports the click upward; the caller decides what cancelling does.
        IconButton(onClick = onCancel, content = ComposableSingletonsDownloadedMusicScreen.cancelDownloadIcon)
    }
}

/**
 * 已下载的歌曲：封面、标题、歌手与文件大小；点击播放，右侧删除
 */
@Composable
internal fun DownloadedMusicItem(
    music: MusicDownloadManager.DownloadedMusic,
    onPlay: () -> Unit,
    onDelete: () -> Unit
) {
    // clickable comes before padding, so taps on the padded area also play the song. The cover
    // falls back to the server URL only when localCoverPath is null.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 优先显示本地封面
        AsyncImage(
            model = music.localCoverPath ?: ApiService.getFullUrl(music.cover),
            contentDescription = null,
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = music.title, color = textPrimary, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle joins the artist and the formatted file size with a middle dot on one
            // ellipsized line.
            Text(
                text = "${music.artist} · ${MusicDownloadManager.formatFileSize(music.fileSize)}",
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Delete only reports the click upward; the caller opens the confirmation.
        IconButton(onClick = onDelete, content = ComposableSingletonsDownloadedMusicScreen.deleteIcon)
    }
}
