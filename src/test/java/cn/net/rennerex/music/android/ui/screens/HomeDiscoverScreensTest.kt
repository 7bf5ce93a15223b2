/*
 * Drives MainActivity under Robolectric against the stub music backend and checks home, discover,
 * album and playlist screens: what loads, what gets queued when a row is tapped, and what the home
 * page shows offline. ScreenTestBase wraps the compose rule inside StubEnvRule, which gets the
 * optional loginAs. UI is found by visible text or content description, and every wait polls the
 * semantics tree for up to 20 seconds. Results are read back from the MusicPlayer singleton's
 * state and from the stub server's data through server.read, so expected queues come from stub
 * data rather than being hard-coded.
 */
package cn.net.rennerex.music.android.ui.screens

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import cn.net.rennerex.music.android.MainActivity
import cn.net.rennerex.music.android.data.cache.ImageCache
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.testing.StubEnvRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 首页、发现页、专辑详情、歌单详情：经 MainActivity 在音乐后端替身上操作（高屏，列表项全部组合） */
abstract class ScreenTestBase(loginAs: String? = null) {
    protected val compose = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain order matters: StubEnvRule is the outer rule, so its setup runs before the compose
     * rule launches the activity, and its teardown runs after the activity is gone.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StubEnvRule(loginAs)).around(compose)

    protected val server get() = StubEnvRule.server
    /**
     * This is a getter, not a stored value, so each access re-reads playerState.value and
     * assertions see changes made after the test started.
     */
    protected val player get() = MusicPlayer.getInstance().playerState.value

    /**
     * Uses onAllNodes so that several matches do not throw, as onNodeWithText would; waitUntil
     * fails the test once 20 000 ms pass without a match.
     */
    protected fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** 首页的推荐区块加载完才点击，免得点击时内容下移。 */
    protected fun waitForHome(vararg sections: String) = sections.forEach { waitForText(it) }

    protected fun click(text: String) {
        waitForText(text)
        // onFirst picks the first node when the same text appears in several places on screen.
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    /** 等到播放页打开（它的功能栏按钮出现）。 */
    protected fun waitForPlayer() =
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("功能栏").fetchSemanticsNodes().isNotEmpty() }

    /** 等到播放队列是这些歌（按 id）且当前在 index；主线程上排着的协程先跑完。 */
    protected fun assertQueue(ids: List<Int>, index: Int) {
        // Each poll idles the main Looper so that posted work runs before the queue is compared;
        // the index is checked only once, after the id list matches.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); player.playlist.map { it.id } == ids }
        assertEquals(index, player.currentIndex)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class HomeDiscoverScreensTest : ScreenTestBase() {

    @Test
    fun homeListsStubPlaylistsAndDetailPlaysFromIndex() {
        // The wait for the recommendation sections comes first, and the two named cards are
        // checked before any click.
        waitForHome("每日推荐", "推荐歌单")
        waitForText("摇滚现场")
        waitForText("夏日民谣")
        // 封面经 ImageCache 的加载器从替身取到，进了内存缓存
        compose.waitUntil(20_000) { ImageCache.getImageLoader(compose.activity).memoryCache!!.keys.any { "/media/covers/" in it.key } }
        click("清晨散步")
        waitForText("适合清晨散步时听的歌")
        click("林间小路")
        // The expected queue is the stub's playlist 1 music_ids in order, with the tapped song
        // current at index 1.
        assertQueue(server.read { playlist(1)!!.music_ids }, 1)
    }

    @Test
    fun bannersOpenTheAlbumAndPlayTheSong() {
        waitForHome("每日推荐")
        // The album banner is matched by its content description; the album's description text
        // then proves the detail page opened.
        compose.onNodeWithContentDescription("新专辑《夏夜》上线").performClick()
        waitForText("夏天夜里的民谣")
        compose.onNodeWithContentDescription("返回").performClick()
        // 轮播图自动切换，等到歌曲横幅出现
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("热歌：南方来信").fetchSemanticsNodes().isNotEmpty() }
        // performSemanticsAction invokes the click action without a touch gesture, so the node's
        // position in the moving carousel does not matter.
        compose.onNodeWithContentDescription("热歌：南方来信").performSemanticsAction(SemanticsActions.OnClick)
        // A song banner queues only that song: id 4, current at index 0.
        assertQueue(listOf(4), 0)
        waitForPlayer()
    }

    @Test
    fun dailyPlayAllQueuesTheDailyPlaylist() {
        waitForHome("每日推荐")
        click("播放全部")
        // The daily playlist id is taken from the first recommendationIds entry whose key starts
        // with "daily", and its music_ids are the expected queue from index 0.
        val dailyId = server.read { recommendationIds.entries.first { it.key.startsWith("daily") }.value }
        assertQueue(server.read { playlist(dailyId)!!.music_ids }, 0)
        waitForPlayer()
    }

    @Test
    fun discoverRankTapPlaysRankListFromThatSong() {
        click("发现")
        click("排行")
        // The expected rank order is recomputed from stub songs by descending play_count; tapping
        // rank[2] must queue the whole list with index 2 current.
        val rank = server.read { songs.sortedByDescending { it.play_count } }
        click(rank[2].title)
        assertQueue(rank.map { it.id }, 2)
    }

    @Test
    fun albumDetailPlaysFromTappedSong() {
        click("发现")
        click("专辑")
        click("南方来信")
        // Songs with album_id 2 in stub order are the expected queue; the second one is tapped, so
        // index 1.
        val songs = server.read { this.songs.filter { it.album_id == 2 } }
        click(songs[1].title)
        assertQueue(songs.map { it.id }, 1)
    }

    @Test
    fun offlineHomeListsDownloadedPlaylist() {
        waitForHome("每日推荐")
        click("夏日民谣")
        click("下载歌单")
        waitForText("已下载")
        compose.onNodeWithContentDescription("返回").performClick()
        // With the stub down and the activity recreated, the home page must be built without the
        // network and show the playlist downloaded above, with its 4 songs.
        server.setDown(true)
        compose.activityRule.scenario.recreate()
        waitForText("已下载歌单")
        waitForText("兄弟等有网络的时候记得再下载歌曲吧")
        waitForText("4 首歌曲")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PlaylistFavoriteScreenTest : ScreenTestBase(loginAs = "alice") {

    @Test
    fun favouritingAPlaylistReachesTheStubAndSurvivesReopening() {
        waitForHome("每日推荐", "为你推荐")
        click("摇滚现场")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("南方来信").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("收藏").performClick()
        // This waits on server state rather than the UI: the stub must hold a playlist favourite
        // with user_id 1 and target_id 2.
        compose.waitUntil(20_000) { server.read { playlistFavorites.any { it.user_id == 1 && it.target_id == 2 } } }
        compose.onNodeWithContentDescription("返回").performClick()
        waitForHome("每日推荐", "为你推荐")
        click("摇滚现场")
        // assertExists throws when the node is absent, so runCatching turns it into a boolean that
        // the wait can poll until the un-favourite description shows.
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText("南方来信").fetchSemanticsNodes().isNotEmpty() &&
                runCatching { compose.onNodeWithContentDescription("取消收藏").assertExists() }.isSuccess
        }
    }
}
