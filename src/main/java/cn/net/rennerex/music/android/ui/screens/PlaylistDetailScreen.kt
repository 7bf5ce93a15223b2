/*
 * Loads one playlist by id and shows its header, the play and download actions, a favorite toggle
 * and the song list. The LaunchedEffect fetches the detail online. If that fails it rebuilds the
 * playlist from a downloaded copy, and only when there is neither does it set an error; retry
 * clears the error by bumping reloadKey. Favorite status is checked after a successful online
 * load. Download progress goes into local state that labels and enables the download button.
 */
package cn.net.rennerex.music.android.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.Playlist
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.ui.theme.primary
import kotlinx.coroutines.launch

// ============================================================
// 歌单详情：歌单信息 + 歌曲列表；播放、收藏、下载；无网络时使用已下载的歌单
// ============================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistDetailScreen(
    playlistId: Int,
    onBack: () -> Unit,
    onNavigateToPlayer: () -> Unit
) {
    val context = LocalContext.current
    val playlist = remember { mutableStateOf<Playlist?>(null) }
    val musics = remember { mutableStateOf<List<Music>>(emptyList()) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val reloadKey = remember { mutableIntStateOf(0) }
    val isPlaylistFavorited = remember { mutableStateOf(false) }
    val isCheckingFav = remember { mutableStateOf(false) }
    // Null when idle, otherwise the done/total counts of a running playlist download.
    val downloadProgress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val downloadedPlaylists by MusicDownloadManager.downloadedPlaylists.collectAsState()
    val isLoggedIn by SessionManager.isLoggedIn.collectAsState()
    val playerState = MusicPlayer.getInstance().playerState.collectAsState()
    val scope = rememberCoroutineScope()
    // 个人推荐歌单按推荐顺序显示序号
    val isPersonalRec = HomeDataManager.getCachedPersonalRec()?.id == playlistId

    // Keyed on the id and reloadKey, so each retry runs the load again. The error is cleared
    // first, while an already loaded playlist stays on screen during the reload.
    LaunchedEffect(playlistId, reloadKey.intValue) {
        errorMessage.value = null
        val result = ApiService.getPlaylistDetail(playlistId)
        result.onSuccess {
            playlist.value = it
            musics.value = it.musicList ?: emptyList()
        }.onFailure { e ->
            // 离线时回退到已下载的歌单
            val downloaded = MusicDownloadManager.downloadedPlaylists.value.find { it.playlistId == playlistId }
            if (downloaded != null) {
                // For the offline copy, the playlist is rebuilt from the saved id, name,
                // description and cover, and the songs come from the download manager.
                playlist.value = Playlist(downloaded.playlistId, downloaded.name, downloaded.description, downloaded.cover)
                musics.value = MusicDownloadManager.getPlaylistMusicObjects(playlistId)
            } else {
                // Set only when there is neither an online result nor a download, and this is what
                // switches the body to the error view.
                errorMessage.value = "加载失败：${e.message}"
            }
        }
        // Favorite status is requested only after an online success, and login is read at that
        // moment. A failed check leaves the previous flag.
        if (result.isSuccess && SessionManager.isLoggedIn.value) {
            ApiService.checkPlaylistFavorite(playlistId).onSuccess { isPlaylistFavorited.value = it }
        }
    }

    Scaffold(
        topBar = {
            DetailTopBar(playlist.value?.name ?: "歌单详情", onBack) {
                // Disabled while a toggle is running and while loading has failed. A tap while
                // logged out only shows a toast.
                IconButton(
                    enabled = !isCheckingFav.value && errorMessage.value == null,
                    onClick = {
                        if (!isLoggedIn) {
                            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                        } else {
                            // Set before the launch, so further taps are blocked at once. Both
                            // state holders are handed to PlaylistFavoriteAction.
                            isCheckingFav.value = true
                            scope.launch { PlaylistFavoriteAction(playlistId, isPlaylistFavorited, isCheckingFav)() }
                        }
                    }
                ) {
                    Icon(
                        if (isPlaylistFavorited.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = if (isPlaylistFavorited.value) "取消收藏" else "收藏",
                        tint = primary
                    )
                }
            }
        }
    ) { padding ->
        val current = playlist.value
        // Until a playlist exists, from the network or from the download fallback, the body shows
        // the loading or error view with retry.
        if (current == null) {
            DetailLoadingOrError(padding, errorMessage.value) { reloadKey.intValue++ }
            return@Scaffold
        }
        val songs = musics.value
        val itemContent = remember(songs, onNavigateToPlayer, isPersonalRec) {
            PlaylistDetailItemContent(songs, songs, onNavigateToPlayer, isPersonalRec, playerState)
        }
        // Derived from the collected downloaded list, so the button turns to done once the manager
        // records this playlist.
        val isDownloaded = downloadedPlaylists.any { it.playlistId == playlistId }
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                PlaylistHeader(current, songs.size)
                DetailActionRow(PlaylistPlayAction(songs, 0, onNavigateToPlayer), songs.isNotEmpty()) {
                    val progress = downloadProgress.value
                    // Progress is set to 0/total before the call, so the button disables at once.
                    // onProgress then updates it, so 3 of 10 reads 3/10, and onComplete clears it.
                    OutlinedButton(
                        onClick = {
                            downloadProgress.value = 0 to songs.size
                            MusicDownloadManager.downloadPlaylistAsync(
                                playlistId = playlistId,
                                musicList = songs,
                                playlistName = current.name,
                                playlistCover = current.cover,
                                description = current.description ?: "",
                                onProgress = { done, total -> downloadProgress.value = done to total },
                                onComplete = { downloadProgress.value = null }
                            )
                        },
                        enabled = songs.isNotEmpty() && progress == null && !isDownloaded
                    ) {
                        Icon(if (isDownloaded) Icons.Default.DownloadDone else Icons.Default.Download, contentDescription = null)
                        Text(
                            when {
                                // A running download takes priority over the downloaded label.
                                progress != null -> "下载中 ${progress.first}/${progress.second}"
                                isDownloaded -> "已下载"
                                else -> "下载歌单"
                            }
                        )
                    }
                }
            }
            // Keys pair index and id, so a song that appears twice still gets a unique key.
            items(
                count = songs.size,
                key = PlaylistItemKey(songs) { i, m -> "$i-${m.id}" },
                contentType = PlaylistItemContentType(songs)
            ) { index -> itemContent(this, index) }
        }
    }
}

@Composable
private fun PlaylistHeader(playlist: Playlist, songCount: Int) {
    DetailHeader(playlist.cover, playlist.name, songCount, playlist.play_count, playlist.description) {
        // The "by" line appears only when the nickname is non-null and non-empty.
        playlist.nickname?.takeIf { it.isNotEmpty() }?.let {
            Text("by $it", color = primary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
