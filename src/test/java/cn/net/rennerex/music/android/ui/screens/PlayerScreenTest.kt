/*
 * Exercises the player screen under the stub environment. Each test starts playback from the
 * search page's hot-song list through playHotSongs, then works the controls by content description
 * and checks the MusicPlayer singleton's state. waitFor polls for up to 10 seconds. hasText and
 * hasDescription are true when any node matches, so duplicate nodes do not throw. The favourite
 * test logs in first and confirms each change on the server through ApiService.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.net.rennerex.music.android.MainActivity
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.testing.StubEnvRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** 播放页：暂停/播放、上一首/下一首、拖动进度、播放列表、下载引导、评论入口、收藏 */
@RunWith(AndroidJUnit4::class)
class PlayerScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * StubEnvRule wraps the compose rule, so the stub environment is ready before MainActivity
     * starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubEnvRule()).around(compose)

    // ComposableSingletonsPlayerScreen 的内容描述，原样照抄其转义字面量
    private val previous = "\u4e0a\u4e00\u9996"
    private val next = "\u4e0b\u4e00\u9996"
    private val playlist = "\u64ad\u653e\u5217\u8868"
    private val functions = "\u529f\u80fd\u680f"
    private val download = "\u4e0b\u8f7d"
    private val downloaded = "\u5df2\u4e0b\u8f7d"
    private val guideTitle = "\u4e0b\u8f7d\u6b4c\u66f2\uff0c\u7545\u4eab\u79bb\u7ebf\u64ad\u653e"
    private val dontShowAgain = "\u4e0d\u518d\u663e\u793a"

    /**
     * This getter re-reads the singleton's current state on every access.
     */
    private val player get() = MusicPlayer.getInstance().playerState.value

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { condition() }
    private fun hasText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun hasDescription(text: String) =
        compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    /** 从搜索页热歌榜播放「夏夜」（按播放量排第 3），进入播放页 */
    private fun playHotSongs() {
        compose.onNodeWithContentDescription("搜索").performClick()
        waitFor { hasText("热歌榜") }
        compose.onNodeWithText("热歌榜").performClick()
        waitFor { hasText("夏夜") }
        compose.onNodeWithText("夏夜").performClick()
        // The pause description appearing is taken as the sign that playback started and the
        // player screen is shown.
        waitFor { hasDescription("暂停") }
    }

    @Test
    fun controlsPlaylistAndSeek() {
        playHotSongs()
        assertEquals("夏夜", player.currentMusic?.title)
        // A playlist longer than three items shows that the whole hot list was queued, not only
        // the tapped song.
        assertTrue(player.playlist.size > 3)

        compose.onNodeWithContentDescription("暂停").performClick()
        // Waiting on both the icon and player.isPlaying keeps the test from passing on the UI
        // alone.
        waitFor { hasDescription("播放") && !player.isPlaying }
        compose.onNodeWithContentDescription("播放").performClick()
        waitFor { hasDescription("暂停") && player.isPlaying }

        compose.onNodeWithContentDescription(next).performClick()
        waitFor { hasText("林间小路") }
        compose.onNodeWithContentDescription(previous).performClick()
        waitFor { hasText("夏夜") }

        // Playback has to resume after going back before the seek is sent.
        waitFor { player.isPlaying }
        // The slider is the node exposing SetProgress; the action's lambda is called with 0.5f,
        // half the track.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // Allows 1000 units of slack below the midpoint; for example, a duration of 24000 passes
        // once the position reaches 11000.
        waitFor { player.currentPosition >= player.duration / 2 - 1000 }

        // onFirst is used because the playlist description can match more than one node.
        compose.onAllNodesWithContentDescription(playlist).onFirst().performClick()
        waitFor { hasText("晨光") }
        compose.onNodeWithText("晨光").performClick()
        waitFor { player.currentMusic?.title == "晨光" }
        // After a track is picked, the sheet's count header must be gone while the chosen title is
        // still shown.
        compose.onNodeWithText("共${player.playlist.size}首").assertDoesNotExist()
        compose.onNodeWithText("晨光").assertExists()
    }

    @Test
    fun downloadShowsGuideOnceAndCommentsOpen() {
        playHotSongs()
        compose.onNodeWithContentDescription(download).performClick()
        // The first download must show the guide; choosing dontShowAgain dismisses it, and the
        // download then has to finish.
        compose.onNodeWithText(guideTitle).assertExists()
        compose.onNodeWithText(dontShowAgain).performClick()
        waitFor { hasDescription(downloaded) }
        assertTrue(MusicDownloadManager.isMusicDownloaded(player.currentMusic!!.id))

        compose.onNodeWithContentDescription(next).performClick()
        waitFor { hasDescription(download) }
        compose.onNodeWithContentDescription(download).performClick()
        // The second download must skip the guide because of the earlier choice.
        compose.onNodeWithText(guideTitle).assertDoesNotExist()
        waitFor { hasDescription(downloaded) }

        val title = player.currentMusic!!.title
        compose.onNodeWithContentDescription(functions).performClick()
        compose.onNodeWithText("评论").performClick()
        // The comments header combines the playing title with a count of 0.
        waitFor { hasText("$title · 0条") }
    }

    @Test
    fun favouriteTogglesThePlayingSongOnTheServer() {
        // Logs in through the stub before playback, so that the favourite requests carry a user.
        StubEnvRule.login("alice", "alice123")
        playHotSongs()
        val id = player.currentMusic!!.id
        compose.onNodeWithContentDescription("收藏").performClick()
        waitFor { hasDescription("取消收藏") }
        // The server is checked as well as the icon; comparing with == true also treats an id
        // missing from the map as not favourited.
        assertTrue(runBlocking { ApiService.checkFavorites(listOf(id)) }.getOrThrow()[id] == true)
        compose.onNodeWithContentDescription("取消收藏").performClick()
        waitFor { hasDescription("收藏") }
        assertFalse(runBlocking { ApiService.checkFavorites(listOf(id)) }.getOrThrow()[id] == true)
    }
}
