/*
 * Shows a search bar above one of two bodies. While no keyword is submitted, SearchHome shows the
 * search history and three ranking tabs in a pager; after a submit, SearchResults shows song,
 * album and playlist sections. doSearch is the single entry point for the button, the IME action,
 * history chips, hot-search rows, artist rows and retry. It trims the keyword, records it in
 * history, and bumps a counter that restarts the search effect. The effect clears the old result
 * and error, then fills one of them from ApiService.search. Clearing the input sets the submitted
 * keyword back to null, which returns to the home body.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.HotArtist
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.data.model.SearchItem
import cn.net.rennerex.music.android.data.model.SearchResult
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.ui.components.MusicListItem
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.net.rennerex.music.android.data.model.HotSearchItem as HotSearchItemData

// ============================================================
// 搜索页：搜索框、搜索历史、热搜/热歌/热门歌手，以及歌曲、专辑、歌单搜索结果
// ============================================================

/**
 * 搜索页面。未搜索时显示历史与热门榜单，提交关键词后显示搜索结果；清空输入框回到榜单。
 */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onNavigateToPlayer: () -> Unit,
    onNavigateToAlbum: (Int) -> Unit,
    onNavigateToPlaylist: (Int) -> Unit,
    onNavigateToQRCodeScan: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so one manager serves the whole composition; the history list below is re-read
    // from it after each change.
    val historyManager = remember { SearchHistoryManager(context) }
    // The query, submitted keyword and counter use rememberSaveable, while the result and error
    // use plain remember and are fetched again by the effect.
    val query = rememberSaveable { mutableStateOf("") }
    // 已提交的关键词；为 null 时显示搜索首页。每次提交计数加一，同一关键词也会重新搜索
    val submitted = rememberSaveable { mutableStateOf<String?>(null) }
    // A second effect key, so repeating a search re-runs it. Submitting "jazz" twice leaves
    // submitted unchanged, but the count goes 1 → 2 and the effect restarts.
    val searchCount = rememberSaveable { mutableIntStateOf(0) }
    val result = remember { mutableStateOf<SearchResult?>(null) }
    val searchError = remember { mutableStateOf<String?>(null) }
    // Read once when first composed; it is refreshed by assigning from getHistory after each
    // mutation.
    val history = remember { mutableStateOf(historyManager.getHistory()) }
    val isManaging = remember { mutableStateOf(false) }

    // Whitespace-only input does nothing. For "  abc " the field is rewritten to "abc", and "abc"
    // is the value searched and stored.
    val doSearch: (String) -> Unit = { keyword ->
        val trimmed = keyword.trim()
        if (trimmed.isNotEmpty()) {
            query.value = trimmed
            submitted.value = trimmed
            searchCount.intValue++
            historyManager.addToHistory(trimmed)
            // Re-reads the history after adding, so the shown order is whatever the manager keeps.
            history.value = historyManager.getHistory()
        }
    }
    // 搜索结果在主线程写回
    LaunchedEffect(submitted.value, searchCount.intValue) {
        // With no submitted keyword the effect ends without a request, leaving the result
        // untouched.
        val keyword = submitted.value ?: return@LaunchedEffect
        // Both are cleared first, so SearchResults shows its spinner until the new response
        // arrives. A change to either key cancels this coroutine and starts a new one.
        result.value = null
        searchError.value = null
        withContext(Dispatchers.Main) {
            ApiService.search(keyword)
                .onSuccess { result.value = it }
                .onFailure { searchError.value = it.message ?: "搜索失败" }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = ComposableSingletonsSearchScreen.backIcon)
            // Typing only updates the text; nothing is searched until doSearch runs.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("搜索歌曲、专辑、歌单", color = textSecondary) },
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
                trailingIcon = {
                    if (query.value.isNotEmpty()) {
                        // Clearing also drops the submitted keyword, which returns to SearchHome
                        // without starting a request.
                        IconButton(onClick = {
                            query.value = ""
                            submitted.value = null
                        }, content = ComposableSingletonsSearchScreen.clearInputIcon)
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { doSearch(query.value) })
            )
            // The button and the keyboard's search action both go through doSearch, so they trim
            // and record history in the same way.
            TextButton(onClick = { doSearch(query.value) }) { Text("搜索", color = primary) }
            IconButton(onClick = onNavigateToQRCodeScan, content = ComposableSingletonsSearchScreen.scanIcon)
        }

        // Captured in a local val, so the retry lambda below uses the non-null keyword shown on
        // screen.
        val keyword = submitted.value
        if (keyword == null) {
            SearchHome(
                history = history,
                isManaging = isManaging,
                historyManager = historyManager,
                onSearch = doSearch,
                onNavigateToPlayer = onNavigateToPlayer
            )
        } else {
            SearchResults(
                result = result.value,
                error = searchError.value,
                onRetry = { doSearch(keyword) },
                onNavigateToPlayer = onNavigateToPlayer,
                onNavigateToAlbum = onNavigateToAlbum,
                onNavigateToPlaylist = onNavigateToPlaylist
            )
        }
    }
}

// ==================== 搜索首页 ====================

@Composable
private fun SearchHome(
    history: MutableState<List<String>>,
    isManaging: MutableState<Boolean>,
    historyManager: SearchHistoryManager,
    onSearch: (String) -> Unit,
    onNavigateToPlayer: () -> Unit
) {
    // Used for tab-tap coroutines and for hot-search retries.
    val scope = rememberCoroutineScope()
    val hotSearches = remember { mutableStateOf<List<HotSearchItemData>>(emptyList()) }
    val hotSearchError = remember { mutableStateOf<String?>(null) }
    val hotSongs = remember { mutableStateOf<List<Music>>(emptyList()) }
    val hotArtists = remember { mutableStateOf<List<HotArtist>>(emptyList()) }
    // 热搜、热歌和热门歌手在主线程写回
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs each time SearchHome enters composition, so returning from
        // results reloads all three lists. The three loads run one after another, and failures of
        // the rank and artist calls are ignored, which leaves those lists empty.
        withContext(Dispatchers.Main) {
            loadHotSearches(hotSearches, hotSearchError)
            // Both rank requests ask for 20 entries.
            ApiService.getMusicRank(20).onSuccess { hotSongs.value = it }
            ApiService.getHotArtists(20).onSuccess { hotArtists.value = it }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The header and chips appear only when there is at least one history entry.
        if (history.value.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("搜索历史", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // In managing mode, the first button clears everything and leaves the mode, and
                // the second only leaves it. Outside it, the first button clears directly and the
                // second enters the mode.
                if (isManaging.value) {
                    TextButton(onClick = {
                        historyManager.clearHistory()
                        history.value = emptyList()
                        isManaging.value = false
                    }, content = ComposableSingletonsSearchScreen.deleteAllLabel)
                    TextButton(onClick = { isManaging.value = false }, content = ComposableSingletonsSearchScreen.doneLabel)
                } else {
                    TextButton(onClick = {
                        historyManager.clearHistory()
                        history.value = emptyList()
                    }, content = ComposableSingletonsSearchScreen.clearHistoryButtonContent)
                    TextButton(onClick = { isManaging.value = true }, content = ComposableSingletonsSearchScreen.manageLabel)
                }
            }
            val items = history.value
            // Removes one keyword, then re-reads the whole list from the manager.
            val onRemove: (String) -> Unit = {
                historyManager.removeFromHistory(it)
                history.value = historyManager.getHistory()
            }
            // Rebuilt only when the history list instance changes, which happens after every add,
            // remove or clear, because each one assigns a new list.
            val itemContent = remember(items) { SearchHistoryItemSlot(items, onSearch, onRemove) }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The key lambda returns the keyword itself, and lazy list keys must be unique
                // within the row.
                items(
                    count = items.size,
                    key = SearchHistoryItemKey({ _, k -> k as String }, items),
                    contentType = SearchHistoryItemContentType(items)
                ) { index -> itemContent(this, index) }
            }
        }

        // Tab order matches the pager pages: 0 is hot searches, 1 is hot songs, and any other page
        // is artists.
        val tabs = listOf("热搜榜", "热歌榜", "热门歌手")
        // The page count comes from the tabs list, here 3.
        val pagerState = rememberPagerState { tabs.size }
        // The selected tab follows pagerState.currentPage, so swiping the pager also moves the tab
        // indicator.
        TabRow(
            selectedTabIndex = pagerState.currentPage,
            modifier = Modifier.padding(top = 8.dp),
            divider = ComposableSingletonsSearchScreen.emptyDivider
        ) {
            // Each tab tap launches a coroutine built from pagerState and that tab's index.
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = pagerState.currentPage == index,
                    onClick = { scope.launch(block = SearchHomeScrollCoroutine(pagerState, index)) },
                    text = { Text(title) }
                )
            }
        }
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            when (page) {
                0 -> {
                    val error = hotSearchError.value
                    if (error != null) {
                        // The retry clears the error first, so this page shows the list branch
                        // before the reload coroutine is launched.
                        CenterMessage("热搜加载失败") {
                            setHotSearchError(hotSearchError, null)
                            scope.launch { loadHotSearches(hotSearches, hotSearchError) }
                        }
                    } else {
                        val items = hotSearches.value
                        // Remembered per list instance, so row content is rebuilt only when a new
                        // hot-search list is assigned.
                        val itemContent = remember(items) { HotSearchItemContent(items, onSearch) }
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Rows are keyed by the item's id.
                            items(
                                count = items.size,
                                key = HotSearchItemKey({ _, item -> (item as HotSearchItemData).id }, items),
                                contentType = HotSearchItemContentType(items)
                            ) { index -> itemContent(this, index) }
                        }
                    }
                }
                1 -> {
                    val items = hotSongs.value
                    val itemContent = remember(items) {
                        // Tapping song i sets the whole hot list as the playlist starting at i,
                        // then opens the player. For example, tapping the third row passes index
                        // 2.
                        HotSongItemContent(items) { i ->
                            MusicPlayer.getInstance().setPlaylist(items, i)
                            onNavigateToPlayer()
                        }
                    }
                    LazyColumn(Modifier.fillMaxSize()) {
                        items(
                            count = items.size,
                            key = HotSongItemKey({ _, music -> (music as Music).id }, items),
                            contentType = HotSongItemContentType(items)
                        ) { index -> itemContent(this, index) }
                    }
                }
                else -> {
                    val items = hotArtists.value
                    val itemContent = remember(items) { HotArtistItemContent(items, onSearch) }
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Rows are keyed by the artist name, so two artists with the same name
                        // would share a key.
                        items(
                            count = items.size,
                            key = HotArtistItemKey({ _, artist -> (artist as HotArtist).name }, items),
                            contentType = HotArtistItemContentType(items)
                        ) { index -> itemContent(this, index) }
                    }
                }
            }
        }
    }
}

/** 置 null 清除错误后重试 */
internal fun setHotSearchError(state: MutableState<String?>, value: String?) {
    // A plain assignment; the retry path passes null to clear the message.
    state.value = value
}

// ==================== 搜索结果 ====================

@Composable
private fun SearchResults(
    result: SearchResult?,
    error: String?,
    onRetry: () -> Unit,
    onNavigateToPlayer: () -> Unit,
    onNavigateToAlbum: (Int) -> Unit,
    onNavigateToPlaylist: (Int) -> Unit
) {
    // 播放/导航/Toast 要在主线程继续（测试里组合的协程上下文不一定是主线程）
    val scope = rememberCoroutineScope { Dispatchers.Main }
    when {
        // Checked in order: an error wins, then a null result means loading, then three empty
        // lists mean no results.
        error != null -> CenterMessage("搜索失败：$error", onRetry)
        result == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = primary)
        }
        result.musics.isEmpty() && result.albums.isEmpty() && result.playlists.isEmpty() ->
            CenterMessage("没有找到相关结果", null)
        else -> {
            val musics = result.musics
            val albums = result.albums
            val playlists = result.playlists
            // Each row builder is remembered against its own list, so it is rebuilt only when that
            // list instance changes.
            val musicContent = remember(musics) { SearchResultsMusicItem(musics, scope, onNavigateToPlayer, musics) }
            val albumContent = remember(albums) { SearchResultsAlbumItem(albums, onNavigateToAlbum) }
            val playlistContent = remember(playlists) {
                SearchResultItemContent(playlists) { SearchResultsPlaylistAction(onNavigateToPlaylist, it)() }
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Empty sections are skipped entirely, including their title item.
                if (musics.isNotEmpty()) {
                    item { ResultSectionTitle("歌曲") }
                    // Keys carry a type prefix, so a song and a playlist with the same id, such as
                    // "music-5" and "playlist-5", do not collide in this one LazyColumn.
                    items(
                        count = musics.size,
                        key = SearchResultsItemKey({ _, music -> "music-${music.id}" }, musics),
                        contentType = SearchResultsItemType(musics)
                    ) { index -> musicContent(this, index) }
                }
                if (albums.isNotEmpty()) {
                    item { ResultSectionTitle("专辑") }
                    items(
                        count = albums.size,
                        key = SearchResultsAlbumKey({ _, album -> "album-${album.id}" }, albums),
                        contentType = SearchResultsAlbumType(albums)
                    ) { index -> albumContent(this, index) }
                }
                if (playlists.isNotEmpty()) {
                    item { ResultSectionTitle("歌单") }
                    items(
                        count = playlists.size,
                        key = SearchResultsItemKey({ _, playlist -> "playlist-${playlist.id}" }, playlists),
                        contentType = SearchResultsContentType(playlists)
                    ) { index -> playlistContent(this, index) }
                }
            }
        }
    }
}

@Composable
private fun ResultSectionTitle(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
private fun CenterMessage(message: String, onRetry: (() -> Unit)?) {
    // Without onRetry no button is drawn, as for the no-results message.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = textSecondary)
        if (onRetry != null) {
            TextButton(onClick = onRetry) { Text("重试", color = primary) }
        }
    }
}

// ==================== 列表行 ====================

/** 搜索历史标签：点击再次搜索，× 删除该条 */
@Composable
fun SearchHistoryItem(keyword: String, onClick: () -> Unit, onRemove: () -> Unit) {
    // The clip comes before clickable, so the press ripple stays inside the rounded shape.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick)
    ) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(keyword, fontSize = 14.sp, maxLines = 1)
            // The remove button is its own click target, so pressing it calls onRemove and not
            // onClick.
            IconButton(onClick = onRemove, modifier = Modifier.size(32.dp), content = ComposableSingletonsSearchScreen.removeHistoryIcon)
        }
    }
}

/** 热搜行：排名（前三高亮）、关键词、搜索次数与趋势 */
@Composable
fun HotSearchItem(
    rank: Int,
    keyword: String,
    trend: String,
    searchCount: Int,
    userCount: Int,
    lastSearchTime: String?,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RankNumber(rank)
        Column(Modifier.weight(1f)) {
            Text(keyword, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // For 12 searches, 5 users and no lastSearchTime this gives "12次搜索 · 5人搜过"; a non-null
            // time is appended after another " · ".
            Text(
                "${searchCount}次搜索 · ${userCount}人搜过" + (lastSearchTime?.let { " · $it" } ?: ""),
                color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // Only "up", "down" and "new" draw a marker; any other trend value leaves the space empty.
        when (trend) {
            "up" -> Text("↑", color = Color(0xFFFF4444))
            "down" -> Text("↓", color = Color(0xFF4CAF50))
            "new" -> Text("新", color = primary, fontSize = 12.sp)
        }
    }
}

/** 热歌榜行：复用歌曲列表行，序号即排名 */
@Composable
fun HotSongRankItem(rank: Int, music: Music, onClick: () -> Unit) {
    // Rank 1 is passed as index 0, so ranks are treated as one-based.
    MusicListItem(music = music, index = rank - 1, onClick = onClick)
}

/** 热门歌手行：点击以歌手名搜索 */
@Composable
fun HotArtistRankItem(rank: Int, artist: HotArtist, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RankNumber(rank)
        // Uses CircleShape for artist covers in place of CoverRow's default rounded square.
        CoverRow(artist.cover, artist.name, "${artist.song_count}首歌曲 · ${artist.total_play_count}次播放", CircleShape)
    }
}

@Composable
fun SearchMusicItem(item: SearchItem, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        // Null artist or duration parts are dropped before joining. With no artist and a duration
        // of 185 the subtitle is "3:05"; with artist "A" it is "A · 3:05".
        CoverRow(item.cover, item.title, listOfNotNull(item.artist, item.duration?.let { formatSeconds(it) }).joinToString(" · "))
    }
}

@Composable
fun SearchAlbumItem(item: SearchItem, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        // With a null artist the subtitle ends in "专辑 · " with nothing after it.
        CoverRow(item.cover, item.title, "专辑 · ${item.artist ?: ""}")
    }
}

@Composable
fun SearchPlaylistItem(item: SearchItem, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        CoverRow(item.cover, item.title, "歌单 · ${item.play_count}次播放")
    }
}

@Composable
private fun RankNumber(rank: Int) {
    // The fixed 32dp width keeps the titles aligned however many digits the rank has, and ranks 1
    // to 3 get the primary colour in bold.
    Text(
        "$rank",
        modifier = Modifier.width(32.dp),
        color = if (rank <= 3) primary else textSecondary,
        fontWeight = if (rank <= 3) FontWeight.Bold else FontWeight.Normal
    )
}

@Composable
private fun CoverRow(
    cover: String?,
    title: String,
    subtitle: String,
    shape: Shape = RoundedCornerShape(6.dp)
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null cover gives a null model, while non-null paths go through ApiService.getFullUrl
        // before loading. Crop fills the 48dp clipped box.
        AsyncImage(
            model = cover?.let { ApiService.getFullUrl(it) },
            contentDescription = null,
            modifier = Modifier.size(48.dp).clip(shape),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
            Text(subtitle, color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 秒数格式化为 m:ss */
private fun formatSeconds(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)
