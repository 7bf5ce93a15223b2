/*
 * Builds the home page and the helpers it draws with. HomeScreen starts from HomeDataManager's
 * cached data and fetches fresh data once on the main dispatcher. It then fills the daily and
 * personal recommendation playlists and their preview songs. A failed home fetch counts as
 * offline, which adds a tip card and the playlists from MusicDownloadManager. Each section joins
 * the single LazyColumn only when its data is present, so empty sections simply do not appear.
 * BannerCarousel, RecommendSectionHeader, SectionTitle and PlaylistCardContent only draw and pass
 * clicks back through the navigation callbacks.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.net.rennerex.music.android.DeepLinkData
import cn.net.rennerex.music.android.DeepLinkHandler
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.data.model.Banner
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.RecommendationPlaylist
import cn.net.rennerex.music.android.ui.theme.AppTextStyles
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ============================================================
// 首页：轮播图、分类、每日推荐、为你推荐、推荐歌单；无网络时显示已下载歌单
// ============================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onNavigateToSearch: () -> Unit,
    onNavigateToPlaylist: (Int) -> Unit,
    onNavigateToAlbum: (Int) -> Unit,
    onNavigateToPlayer: () -> Unit
) {
    // Cached data lets the page render at once; isLoading starts true only when nothing is cached,
    // for example on a first launch.
    val homeData = remember { mutableStateOf(HomeDataManager.getCachedHomeData()) }
    val isLoading = remember { mutableStateOf(homeData.value == null) }
    // 首页数据拉取失败即视为离线，显示已下载歌单
    val isOffline = remember { mutableStateOf(false) }
    // The recommendation playlists start as null and their previews as empty, so those sections
    // stay hidden until both are filled.
    val dailyPlaylist = remember { mutableStateOf<RecommendationPlaylist?>(null) }
    val dailyPreviewSongs = remember { mutableStateOf<List<Music>>(emptyList()) }
    val personalPlaylist = remember { mutableStateOf<RecommendationPlaylist?>(null) }
    val personalPreviewSongs = remember { mutableStateOf<List<Music>>(emptyList()) }
    // Collected as state so the offline list recomposes whenever the downloads change.
    val downloadedPlaylists by MusicDownloadManager.downloadedPlaylists.collectAsState()
    // 取完歌曲后在主线程设置队列并导航
    val scope = rememberCoroutineScope { Dispatchers.Main }

    // 取回数据后在主线程更新各项状态
    LaunchedEffect(Unit) {
        // Runs once while the screen stays in composition. The steps run one after another, so the
        // personal request starts only after the daily one finishes.
        withContext(Dispatchers.Main) {
            val result = fetchHomeData()
            // A failure marks the page offline and ends loading but keeps any cached homeData. The
            // offline page can therefore show cached sections together with the downloaded
            // playlists.
            isOffline.value = result.isFailure
            isLoading.value = false
            // When the home fetch fails, the function returns here and neither recommendation
            // request is made.
            val data = result.getOrNull() ?: return@withContext
            homeData.value = data
            // 首页自带每日推荐歌单时直接用，否则单独获取
            if (data.daily_playlist != null) {
                dailyPlaylist.value = data.daily_playlist
                // The daily playlist comes straight from the home payload, so no extra request is
                // needed.
                loadDailyPreview(data, dailyPreviewSongs)
            } else {
                // Without a daily playlist in the payload, a separate request is made; if it
                // fails, the daily section stays hidden.
                fetchDailyRecommendation().onSuccess { playlist ->
                    dailyPlaylist.value = playlist
                    loadDailyPlaylistPreview(playlist, dailyPreviewSongs)
                }
            }
            // Requested on every successful home fetch, regardless of which daily branch ran.
            fetchPersonalRecommendation().onSuccess { playlist ->
                personalPlaylist.value = playlist
                loadPersonalPlaylistPreview(playlist, personalPreviewSongs)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("云能音乐", fontWeight = FontWeight.Bold) },
                actions = { IconButton(onClick = onNavigateToSearch, content = searchIcon) }
            )
        }
    ) { padding ->
        if (isLoading.value) {
            // The spinner fills the padded area. return@Scaffold then ends the content lambda
            // early, so no list is composed while loading.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = primary)
            }
            return@Scaffold
        }
        val data = homeData.value
        // Rebuilt only when data changes, so recompositions caused by other state reuse the same
        // item content.
        val playlistRowContent = remember(data) {
            PlaylistRowItemContent(data?.playlists ?: emptyList()) { onNavigateToPlaylist(it.id) }
        }
        // Rebuilt whenever the downloaded list changes, so clicks act on the current list.
        val downloadedItem = remember(downloadedPlaylists) {
            HomeScreenPlaylistItem(downloadedPlaylists) { DownloadedPlaylistClick(onNavigateToPlaylist, it)() }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 16.dp)
        ) {
            // Each section checks that data is non-null and its list is non-empty, so
            // BannerCarousel never receives an empty list.
            if (data != null && data.banners.isNotEmpty()) {
                item { BannerCarousel(data.banners, onNavigateToPlaylist, onNavigateToAlbum) }
            }
            if (data != null && data.categories.isNotEmpty()) {
                item {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Every category opens plain search without passing on the clicked
                        // category; items are keyed by category id.
                        categoryRow(data.categories, onCategoryClick = { onNavigateToSearch() }, key = { it.id })
                    }
                }
            }
            val daily = dailyPlaylist.value
            // The section needs both a playlist and at least one preview song; a playlist whose
            // preview is empty stays hidden.
            if (daily != null && dailyPreviewSongs.value.isNotEmpty()) {
                // Play All launches in the main-dispatcher scope and passes the dailyPlaylist
                // state itself, not the captured daily value.
                item {
                    RecommendSectionHeader(
                        title = "每日推荐",
                        onOpen = OpenDailyPlaylist(dailyPlaylist, onNavigateToPlaylist),
                        onPlayAll = { scope.launch { playDailyPlaylist(dailyPlaylist, onNavigateToPlayer) } }
                    )
                }
                item {
                    val songs = dailyPreviewSongs.value
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Each item gets the full song list, its index and the captured daily
                        // playlist.
                        items(songs.size) { i -> DailyRecItem(songs, i, onNavigateToPlaylist, daily) }
                    }
                }
            }
            val personal = personalPlaylist.value
            if (personal != null && personalPreviewSongs.value.isNotEmpty()) {
                // Same rules as the daily section, using the personal playlist and
                // personalPlaylist state.
                item {
                    RecommendSectionHeader(
                        title = "为你推荐",
                        onOpen = OpenPersonalPlaylist(personalPlaylist, onNavigateToPlaylist),
                        onPlayAll = { scope.launch { playPersonalPlaylist(personalPlaylist, onNavigateToPlayer) } }
                    )
                }
                item {
                    val songs = personalPreviewSongs.value
                    // The row item builder is cached per song list and playlist, so scrolling
                    // recompositions reuse it.
                    val rowItem = remember(songs, personal) {
                        PersonalRecRowItem(songs, { onNavigateToPlaylist(it.id) }, personal)
                    }
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        items(songs.size) { i -> rowItem(this, i) }
                    }
                }
            }
            if (data != null && data.playlists.isNotEmpty()) {
                item { SectionTitle("推荐歌单") }
                item {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Keys come from playlist ids, which must be unique within the row, since
                        // lazy layouts reject duplicate keys.
                        items(
                            count = data.playlists.size,
                            key = PlaylistRowItemKey({ it.id }, data.playlists),
                            contentType = PlaylistRowContentType(PlaylistRowNoContentType, data.playlists)
                        ) { i -> playlistRowContent(this, i) }
                    }
                }
            }
            // 离线模式：提示卡片 + 已下载歌单
            if (isOffline.value) {
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = primary.copy(alpha = 0.08f)),
                        content = tipCardContent
                    )
                }
                // Downloaded playlists are listed only while offline and when at least one exists;
                // the tip card above shows in either case.
                if (downloadedPlaylists.isNotEmpty()) {
                    item(content = downloadedSectionTitle)
                    // Keyed by playlistId, so two downloads with the same id would clash.
                    items(
                        count = downloadedPlaylists.size,
                        key = { i -> downloadedPlaylists[i].playlistId },
                        contentType = HomeScreenItemContentType(HomeScreenNullContentType, downloadedPlaylists)
                    ) { i -> downloadedItem(this, i) }
                }
                // The trailing spacer and second tip item are added in offline mode even when
                // nothing is downloaded.
                item(content = spacerItem)
                item(content = tipCardItem)
            }
        }
    }
}

/**
 * 轮播图：每 3 秒自动切到下一张，末张后回到第一张；点击按链接类型打开歌单、专辑，
 * 或像歌曲 Deep Link 一样播放歌曲并打开播放页。
 */
@Composable
private fun BannerCarousel(banners: List<Banner>, onNavigateToPlaylist: (Int) -> Unit, onNavigateToAlbum: (Int) -> Unit) {
    // The page count comes from a lambda, so the pager follows banners.size.
    val pagerState = rememberPagerState { banners.size }
    // Keyed on banners, so collection restarts when a new list arrives. snapshotFlow emits
    // whenever currentPage changes, whether from a swipe or a programmatic scroll.
    LaunchedEffect(pagerState, banners) {
        snapshotFlow { pagerState.currentPage }.collect(BannerCarouselCollector(banners, pagerState))
    }
    HorizontalPager(
        state = pagerState,
        contentPadding = PaddingValues(horizontal = 16.dp),
        pageSpacing = 8.dp
    ) { page ->
        val banner = banners[page]
        AsyncImage(
            model = ApiService.getFullUrl(banner.image),
            contentDescription = banner.title,
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable {
                    // A link_value that is not an integer makes the tap do nothing, and so does
                    // any link_type other than playlist, album or music. For example, "42" with
                    // type album opens album 42.
                    val id = banner.link_value.toIntOrNull() ?: return@clickable
                    when (banner.link_type) {
                        "playlist" -> onNavigateToPlaylist(id)
                        "album" -> onNavigateToAlbum(id)
                        "music" -> DeepLinkHandler.setPendingDeepLink(DeepLinkData("music", id))
                    }
                },
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * 推荐区块标题：点击标题打开歌单，右侧"播放全部"。
 */
@Composable
private fun RecommendSectionHeader(title: String, onOpen: () -> Unit, onPlayAll: () -> Unit) {
    // weight(1f) gives the title box all remaining width, which keeps Play All pinned to the
    // right; only the title area opens the playlist.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).clickable(onClick = onOpen)) { SectionTitle(title) }
        TextButton(onClick = onPlayAll, modifier = Modifier.padding(end = 8.dp)) {
            Icon(Icons.Default.PlayArrow, contentDescription = null, tint = primary, modifier = Modifier.size(18.dp))
            Text("播放全部", color = primary, style = MaterialTheme.typography.labelLarge)
        }
    }
}

// ============================================================
// 区块标题
// ============================================================

@Composable
fun SectionTitle(title: String) {
    // The 16dp horizontal padding matches the 16dp contentPadding of the rows below, so titles
    // line up with the first card.
    Text(
        text = title,
        style = AppTextStyles.SectionTitle,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
    )
}

// ============================================================
// 已下载歌单卡片内容：封面 + 名称/歌曲数 + 前 3 首预览
// ============================================================

@Composable
fun PlaylistCardContent(
    playlist: MusicDownloadManager.DownloadedPlaylist,
    previewMusic: List<Music>
) {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Fixed at 64dp and cropped, so covers of any aspect ratio fill the same square.
        AsyncImage(
            model = ApiService.getFullUrl(playlist.cover),
            contentDescription = playlist.name,
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = playlist.name,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge
            )
            // The count shown is previewMusic.size, the whole list passed in, while only its first
            // entries are listed below.
            Text(
                text = "${previewMusic.size} 首歌曲",
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            // take(3) shows fewer lines when the list is shorter, and none for an empty list.
            previewMusic.take(3).forEach { music ->
                Text(
                    text = "${music.title} - ${music.artist}",
                    color = textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
