/*
 * Shows the user's favorites in two tabs, songs and playlists, or a read-only song list passed in
 * through SharedViewData. FavoritesScreen picks its mode once, when it is first composed. While
 * the user is logged in it loads both lists from ApiService, then shows exactly one of these, in a
 * fixed order: login prompt, spinner, error, empty text or list. Tapping a song makes the whole
 * favorites list the player queue, starting at that song. Removing a song waits for the server,
 * then drops the row and refreshes FavoriteManager for that music id. FavoriteRow and
 * PlaylistFavoriteCard only draw rows and hand taps back to the screen.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.FavoriteItem
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.Playlist
import cn.net.rennerex.music.android.data.preferences.FavoriteManager
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.data.preferences.SharedViewData
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** 收藏的一首歌：点击播放，非只读时可取消收藏 */
@Composable
fun FavoriteRow(item: FavoriteItem, isLast: Boolean, isReadOnly: Boolean, onClick: () -> Unit, onRemove: () -> Unit) {
    // listOfNotNull drops a missing artist or album, so the subtitle is "Artist · Album", just one
    // of the two with no separator, or empty when both are null.
    val subtitle = listOfNotNull(item.music_artist, item.music_album).joinToString(" · ")
    SongRow(item.music_cover, item.music_title, subtitle, isLast, 4.dp, onClick) {
        // In read-only mode the trailing slot stays empty, so someone else's favorites cannot be
        // removed from this row.
        if (!isReadOnly) {
            IconButton(onClick = onRemove) { Icon(Icons.Default.Favorite, contentDescription = "取消收藏", tint = Color(0xFFE53935)) }
        }
    }
}

/** 收藏的歌单卡片：封面、名称、播放次数与创建者 */
@Composable
fun PlaylistFavoriteCard(playlist: Playlist, onClick: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp)
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = ApiService.getFullUrl(playlist.cover), contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp))
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(playlist.name, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // With no nickname the suffix is empty, giving "12次播放". With nickname "abc" the
                // line reads "12次播放 · by abc".
                val by = playlist.nickname?.let { " · by $it" }.orEmpty()
                Text("${playlist.play_count}次播放$by", fontSize = 12.sp, color = textSecondary)
            }
        }
    }
}

/**
 * 收藏页面
 * 自己的收藏分“歌曲”“歌单”两栏，可取消收藏；从他人主页打开时只读展示 [SharedViewData.favorites]
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(onBack: () -> Unit, onNavigateToPlaylist: (Int) -> Unit, onNavigateToLogin: () -> Unit) {
    // SharedViewData is read only once, on first composition, so later changes to it do not switch
    // this screen's mode.
    val shared = remember { SharedViewData.favorites }
    // Read-only needs both the flag and non-null shared favorites; if the flag is set but there is
    // no data, the screen falls back to the user's own favorites.
    val isReadOnly = remember { SharedViewData.isReadOnly && shared != null }
    val title = remember { if (isReadOnly) SharedViewData.viewTitle else "我的收藏" }
    // DisposableEffect must end with a dispose result, supplied here by ClearSharedViewOnDispose;
    // it runs when the screen leaves composition.
    DisposableEffect(Unit) { ClearSharedViewOnDispose() }

    val isLoggedIn by SessionManager.isLoggedIn.collectAsState()
    val scope = rememberCoroutineScope()
    val favorites = remember { mutableStateOf(shared.orEmpty()) }
    val playlists = remember { mutableStateOf<List<Playlist>>(emptyList()) }
    // Starts true in own mode, so the first frame shows the spinner rather than an empty-list
    // message. When logged out it stays true, but the login prompt is checked before it in the
    // when below.
    val isLoading = remember { mutableStateOf(!isReadOnly) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val selectedTab = remember { mutableIntStateOf(0) }
    val retryKey = remember { mutableIntStateOf(0) }

    // Runs again when the login state changes or when Retry bumps retryKey (for example 0 to 1).
    // Read-only and logged-out views return before any request.
    LaunchedEffect(isLoggedIn, retryKey.intValue) {
        if (isReadOnly || !isLoggedIn) return@LaunchedEffect
        isLoading.value = true
        errorMessage.value = null
        // Only the song request can set errorMessage; if the playlist request fails, the previous
        // playlist list is simply kept.
        ApiService.getFavorites()
            .onSuccess { favorites.value = it.list }
            .onFailure { errorMessage.value = it.message ?: "加载失败" }
        ApiService.getPlaylistFavorites().onSuccess { playlists.value = it.list }
        // Cleared only after both requests finish, so the spinner covers both tabs.
        isLoading.value = false
    }

    // 从点击的歌曲开始播放整个收藏列表
    val onPlay: (FavoriteItem) -> Unit = { item ->
        val list = favorites.value
        MusicPlayer.getInstance().setPlaylist(
            list.map { Music(it.music_id, it.music_title, it.music_artist, it.music_album, null, it.music_duration, it.music_cover, it.music_url) },
            list.indexOf(item).coerceAtLeast(0)
        )
    }
    // 服务器取消收藏成功后再从列表移除
    val onRemove: (FavoriteItem) -> Unit = { item ->
        scope.launch {
            // The row is removed by its favorite record id, while the server call and
            // FavoriteManager.refresh use music_id. If the server call fails, the list is left
            // unchanged.
            ApiService.removeFavorite(item.music_id).onSuccess {
                favorites.value = favorites.value.filter { it.id != item.id }
                FavoriteManager.refresh(listOf(item.music_id))
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Medium) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The tab row appears only for the user's own favorites while logged in, so in
            // read-only mode selectedTab stays 0 and only songs can show.
            if (!isReadOnly && isLoggedIn) {
                TabRow(selectedTabIndex = selectedTab.intValue) {
                    listOf("歌曲", "歌单").forEachIndexed { i, label ->
                        Tab(selected = selectedTab.intValue == i, onClick = { selectedTab.intValue = i }, text = { Text(label) })
                    }
                }
            }
            Box(Modifier.fillMaxSize()) {
                val songs = favorites.value
                val lists = playlists.value
                // The first matching branch wins: login prompt, spinner, error, then per-tab empty
                // text or list. So an error hides both tabs' content even when playlists loaded.
                when {
                    !isReadOnly && !isLoggedIn -> CenteredPrompt("登录后查看收藏", textSecondary, onNavigateToLogin) { Text("去登录") }
                    isLoading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = primary)
                    errorMessage.value != null ->
                        CenteredPrompt(errorMessage.value ?: "", MaterialTheme.colorScheme.error, { retryKey.intValue++ }) { Text("重试") }
                    selectedTab.intValue == 0 && songs.isEmpty() ->
                        Text("还没有收藏的歌曲", color = textSecondary, modifier = Modifier.align(Alignment.Center))
                    selectedTab.intValue == 0 -> LazyColumn(Modifier.fillMaxSize()) {
                        // The key lambda picks the favorite record id, and LazyColumn rejects
                        // duplicate keys, so ids must be unique within the list.
                        val songKey = SongItemKeyAt({ _, item -> item.id }, songs)
                        items(
                            songs.size,
                            key = songKey,
                            contentType = SongItemNullContentType(songs)
                        ) { SongItemContent(songs, songs, isReadOnly, onPlay, onRemove)(this, it) }
                    }
                    // Reached only with tab 1 selected, since every tab-0 case is handled above.
                    lists.isEmpty() -> Text("还没有收藏的歌单", color = textSecondary, modifier = Modifier.align(Alignment.Center))
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        val playlistKey = PlaylistItemKeyAt({ it.id }, lists)
                        items(
                            lists.size,
                            key = playlistKey,
                            contentType = PlaylistItemContentTypeAt(PlaylistItemNullContentType, lists)
                        ) { PlaylistItemContent(lists, onNavigateToPlaylist)(this, it) }
                    }
                }
            }
        }
    }
}
