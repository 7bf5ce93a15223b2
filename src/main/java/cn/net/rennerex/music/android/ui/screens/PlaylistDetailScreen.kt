package cn.net.rennerex.music.android.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.Playlist
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import coil.compose.AsyncImage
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
    val downloadProgress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val downloadedPlaylists by MusicDownloadManager.downloadedPlaylists.collectAsState()
    val isLoggedIn by SessionManager.isLoggedIn.collectAsState()
    val playerState = MusicPlayer.getInstance().playerState.collectAsState()
    val scope = rememberCoroutineScope()
    // 个人推荐歌单按推荐顺序显示序号
    val isPersonalRec = HomeDataManager.getCachedPersonalRec()?.id == playlistId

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
                playlist.value = Playlist(downloaded.playlistId, downloaded.name, downloaded.description, downloaded.cover)
                musics.value = MusicDownloadManager.getPlaylistMusicObjects(playlistId)
            } else {
                errorMessage.value = "加载失败：${e.message}"
            }
        }
        if (result.isSuccess && SessionManager.isLoggedIn.value) {
            ApiService.checkPlaylistFavorite(playlistId).onSuccess { isPlaylistFavorited.value = it }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(playlist.value?.name ?: "歌单详情", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                },
                actions = {
                    IconButton(
                        enabled = !isCheckingFav.value && errorMessage.value == null,
                        onClick = {
                            if (!isLoggedIn) {
                                Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                            } else {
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
            )
        }
    ) { padding ->
        val current = playlist.value
        if (current == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                val error = errorMessage.value
                if (error == null) {
                    LoadingBox()
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(error, color = textSecondary)
                        TextButton(onClick = { reloadKey.intValue++ }) { Text("重试", color = primary) }
                    }
                }
            }
            return@Scaffold
        }
        val songs = musics.value
        val itemContent = remember(songs, onNavigateToPlayer, isPersonalRec) {
            PlaylistDetailItemContent(songs, songs, onNavigateToPlayer, isPersonalRec, playerState)
        }
        val isDownloaded = downloadedPlaylists.any { it.playlistId == playlistId }
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                PlaylistHeader(current, songs.size)
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Button(
                        onClick = PlaylistPlayAction(songs, 0, onNavigateToPlayer),
                        enabled = songs.isNotEmpty(),
                        colors = ButtonDefaults.buttonColors(containerColor = primary)
                    ) {
                        Icon(Icons.Default.PlayArrow, contentDescription = null)
                        Text("播放全部")
                    }
                    val progress = downloadProgress.value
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
                                progress != null -> "下载中 ${progress.first}/${progress.second}"
                                isDownloaded -> "已下载"
                                else -> "下载歌单"
                            }
                        )
                    }
                }
            }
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
    Row(Modifier.padding(16.dp)) {
        AsyncImage(
            model = ApiService.getFullUrl(playlist.cover),
            contentDescription = playlist.name,
            modifier = Modifier
                .size(120.dp)
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(16.dp))
        Column {
            Text(playlist.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            playlist.nickname?.takeIf { it.isNotEmpty() }?.let {
                Text("by $it", color = primary, style = MaterialTheme.typography.bodyMedium)
            }
            Text(
                "${songCount}首歌曲 · ${playlist.play_count}次播放",
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            playlist.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, color = textSecondary, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
