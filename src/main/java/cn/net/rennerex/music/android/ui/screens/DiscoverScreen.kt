/*
 * Builds the Discover screen, where a tab row switches between four bodies. Each body shows its
 * manager's cached data first and replaces it when a fetch in a LaunchedEffect succeeds. The
 * recommendation tab keeps separate state for a daily and a personal playlist: the playlist, its
 * songs and an error flag. Its header buttons either refresh the playlist already held or fetch it
 * again. The rank, album and playlist tabs give lazy containers key and content-type helpers built
 * over the current list, and the album and playlist tabs share one two-column card grid.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.DiscoverDataManager
import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.model.Album
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.Playlist
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

// ============================================================
// 发现页：推荐 / 排行 / 专辑 / 歌单 四个标签
// ============================================================

private val discoverTabs = listOf("推荐", "排行", "专辑", "歌单")

/**
 * The callbacks pass an album or playlist id, or for rankings just a request to open the player;
 * the screen only forwards them to the tab bodies.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiscoverScreen(
    onNavigateToPlayer: () -> Unit,
    onNavigateToAlbum: (Int) -> Unit,
    onNavigateToPlaylist: (Int) -> Unit
) {
    // rememberSaveable keeps the chosen tab across configuration changes; it starts at 0, the
    // recommendation tab.
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }
    Scaffold(
        topBar = { TopAppBar(title = { Text("发现", fontWeight = FontWeight.Bold) }) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = selectedTab.intValue, contentColor = primary) {
                discoverTabs.forEachIndexed { i, title ->
                    Tab(
                        selected = selectedTab.intValue == i,
                        onClick = { selectedTab.intValue = i },
                        text = { Text(title) }
                    )
                }
            }
            // Only the selected body is composed, so leaving a tab disposes its state and effects,
            // and coming back reads the cache and fetches again. Index 3, and any other value,
            // falls through to the playlist grid.
            when (selectedTab.intValue) {
                0 -> RecommendationTab(onNavigateToPlaylist)
                1 -> RankTab(onNavigateToPlayer)
                2 -> AlbumGridTab(onNavigateToAlbum)
                else -> PlaylistGridTab(onNavigateToPlaylist)
            }
        }
    }
}

// ==================== 推荐 ====================

@Composable
private fun RecommendationTab(onNavigateToPlaylist: (Int) -> Unit) {
    // Both playlists start from the home cache so something can show before the network answers;
    // both song lists always start empty and are filled by the loading helpers.
    val dailyPlaylist = remember { mutableStateOf(HomeDataManager.getCachedDailyRec()) }
    val dailySongs = remember { mutableStateOf<List<Music>>(emptyList()) }
    val personalPlaylist = remember { mutableStateOf(HomeDataManager.getCachedPersonalRec()) }
    val personalSongs = remember { mutableStateOf<List<Music>>(emptyList()) }
    // The error flags only change the header button label, turning 刷新 into 重试.
    val dailyError = remember { mutableStateOf(false) }
    val personalError = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once per entry into composition. The daily fetch runs in a child
    // coroutine while the personal fetch runs in the effect body, so the two requests run at the
    // same time.
    LaunchedEffect(Unit) {
        launch {
            // A failed fetch counts as an error only when nothing was cached. With a cached
            // playlist, the old data stays on screen and the flag stays false.
            HomeDataManager.getDailyRecommendations()
                .onSuccess { dailyPlaylist.value = it; loadDataDaily(it, dailySongs) }
                .onFailure { dailyError.value = dailyPlaylist.value == null }
        }
        HomeDataManager.getPersonalRecommendations()
            .onSuccess { personalPlaylist.value = it; loadDataPersonal(it, personalSongs) }
            .onFailure { personalError.value = personalPlaylist.value == null }
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            RecommendationHeader(
                title = "每日推荐",
                actionText = if (dailyError.value) "重试" else "刷新",
                onAction = {
                    scope.launch {
                        // The playlist already held is reused; the daily list is fetched again
                        // only when it is null, and a successful fetch is stored on the way.
                        // Example: after a failed first load with an empty cache, a tap fetches.
                        // On success it clears the error and refreshes the songs; on another
                        // failure the flag stays true.
                        val playlist = dailyPlaylist.value
                            ?: HomeDataManager.getDailyRecommendations().getOrNull()?.also { dailyPlaylist.value = it }
                        dailyError.value = playlist == null
                        if (playlist != null) refreshDaily(playlist, dailySongs)
                    }
                }
            )
        }
        item {
            val songs = dailySongs.value
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The content-type helper is built from a null-returning lambda and the current
                // songs. Each item gets the whole songs list, its index and the daily playlist
                // state, and a click navigates by the clicked playlist's id.
                items(count = songs.size, contentType = RecommendationTabContentType({ null }, songs)) { i ->
                    RecommendationTabPlaylistItem(songs, i, { playlist: RecommendationPlaylist -> onNavigateToPlaylist(playlist.id) }, dailyPlaylist)
                }
            }
        }
        item {
            RecommendationHeader(
                title = "为你推荐",
                actionText = if (personalError.value) "重试" else "刷新",
                onAction = {
                    scope.launch {
                        // The personal button branches on the error flag. In the error state it
                        // always fetches anew and loads songs through the retry loader. Otherwise
                        // it refreshes the playlist already held, and does nothing while that is
                        // still null.
                        if (personalError.value) {
                            val playlist = HomeDataManager.getPersonalRecommendations().getOrNull()
                            personalError.value = playlist == null
                            if (playlist != null) {
                                personalPlaylist.value = playlist
                                loadDataPersonalRetry(playlist, personalSongs)
                            }
                        } else {
                            personalPlaylist.value?.let { refreshPersonal(it, personalSongs) }
                        }
                    }
                }
            )
        }
        item {
            val songs = personalSongs.value
            val playlist = personalPlaylist.value
            // Until a personal playlist exists, from the cache or a fetch, this item draws
            // nothing.
            if (playlist != null) {
                // The row item is rebuilt only when the songs list or the playlist changes, so
                // recompositions with the same data reuse one object.
                val rowItem = remember(songs, playlist) {
                    PersonalRecRowItem(songs, { onNavigateToPlaylist(it.id) }, playlist)
                }
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(songs.size) { i -> rowItem(this, i) }
                }
            }
        }
    }
}

@Composable
private fun RecommendationHeader(title: String, actionText: String, onAction: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The title box takes all the remaining width, which pushes the action button to the end
        // of the row.
        Box(Modifier.weight(1f)) { SectionTitle(title) }
        TextButton(onClick = onAction, modifier = Modifier.padding(end = 8.dp)) {
            Text(actionText, color = primary)
        }
    }
}

// ==================== 排行 ====================

@Composable
private fun RankTab(onNavigateToPlayer: () -> Unit) {
    // Seeded from the cached ranking, or an empty list when there is no cache.
    val rankList: MutableState<List<Music>> = remember { mutableStateOf(DiscoverDataManager.getCachedRankList() ?: emptyList()) }
    val playerState = MusicPlayer.getInstance().playerState.collectAsState()
    // The spinner shows only when there is nothing cached. With a cache, the list appears at once
    // and is swapped in place when the fetch succeeds.
    val loading = remember { mutableStateOf(rankList.value.isEmpty()) }
    LaunchedEffect(Unit) {
        DiscoverDataManager.getRankList().onSuccess { rankList.value = it }
        // Cleared after the fetch whether it succeeded or not, so a failed first load with no
        // cache ends as an empty list instead of an endless spinner.
        loading.value = false
    }
    if (loading.value) {
        LoadingBox()
        // Returning early skips composing the list while loading.
        return
    }
    val items = rankList.value
    LazyColumn(Modifier.fillMaxSize()) {
        // Keys join position and id. For example, index 3 holding music 42 gives "3-42", so the
        // same song listed twice still gets distinct keys, which lazy lists require. Each item
        // gets the list, its index, the rank state and the collected player state.
        items(
            count = items.size,
            key = RankTabKeyAt({ i, m -> "$i-${(m as Music).id}" }, items),
            contentType = RankTabNullContentType(items)
        ) { index ->
            RankTabItemContent(items, index, onNavigateToPlayer, rankList, playerState)
        }
    }
}

// ==================== 专辑 ====================

@Composable
private fun AlbumGridTab(onNavigateToAlbum: (Int) -> Unit) {
    // Cached albums show first; a successful fetch replaces them, and a failure leaves the cache
    // on screen with no error shown.
    val albums = remember { mutableStateOf(DiscoverDataManager.getCachedAlbumList() ?: emptyList()) }
    LaunchedEffect(Unit) { DiscoverDataManager.getAlbumList().onSuccess { albums.value = it } }
    val items = albums.value
    // The item content is rebuilt only when the album list or the navigation callback changes.
    val itemContent = remember(items, onNavigateToAlbum) { AlbumGridItemContent(items, onNavigateToAlbum) }
    // Album ids are the keys, so they must be unique within the list, because lazy grids reject
    // duplicate keys.
    CardGrid(items.size, AlbumGridKeyAt({ (it as Album).id }, items), AlbumGridTypeAt(AlbumGridNullContentType, items)) { index ->
        itemContent(this, index)
    }
}

@Composable
fun AlbumGridItem(album: Album, onClick: () -> Unit) {
    GridCard(cover = album.cover, title = album.name, subtitle = album.artist, onClick = onClick)
}

// ==================== 歌单 ====================

@Composable
private fun PlaylistGridTab(onNavigateToPlaylist: (Int) -> Unit) {
    val playlists = remember { mutableStateOf(DiscoverDataManager.getCachedPlaylistList() ?: emptyList()) }
    // Same flow as the album tab: cache first, replaced only on success.
    LaunchedEffect(Unit) { DiscoverDataManager.getPlaylistList().onSuccess { playlists.value = it } }
    val items = playlists.value
    val itemContent = remember(items, onNavigateToPlaylist) { PlaylistGridItemContent(items, onNavigateToPlaylist) }
    // Playlist ids are the keys here and must likewise be unique within the list.
    CardGrid(items.size, PlaylistGridKeyAt({ (it as Playlist).id }, items), PlaylistGridTypeAt(PlaylistGridNullContentType, items)) { index ->
        itemContent(this, index)
    }
}

@Composable
fun PlaylistGridItem(playlist: Playlist, onClick: () -> Unit) {
    // The subtitle is the play count plus a suffix; for example, play_count 1200 gives "1200次播放".
    GridCard(cover = playlist.cover, title = playlist.name, subtitle = "${playlist.play_count}次播放", onClick = onClick)
}

/**
 * 两列卡片网格（专辑、歌单标签共用）。
 */
@Composable
private fun CardGrid(
    count: Int,
    key: (Int) -> Any,
    contentType: (Int) -> Any?,
    itemContent: @Composable LazyGridItemScope.(Int) -> Unit
) {
    // Two fixed columns split the width evenly after 16 dp of outer padding and a 12 dp gap; rows
    // are also 12 dp apart.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The key and content-type functions receive the item index, so callers build them over
        // the list they captured.
        items(count = count, key = key, contentType = contentType) { index -> itemContent(index) }
    }
}

/**
 * 网格卡片：方形封面 + 标题 + 副标题。
 */
@Composable
private fun GridCard(cover: String, title: String, subtitle: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        // The cover string goes through ApiService.getFullUrl before loading. aspectRatio(1f)
        // makes the image as tall as the column is wide, and Crop fills that square without
        // letterboxing.
        AsyncImage(
            model = ApiService.getFullUrl(cover),
            contentDescription = title,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.height(6.dp))
        // Title and subtitle are each held to one ellipsized line, so long names cannot make a
        // card taller.
        Text(title, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        Text(subtitle, color = textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
internal fun LoadingBox() {
    // Fills the available space and centres a spinner in the theme's primary colour; RankTab shows
    // it during a first load that has no cache.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = primary)
    }
}
