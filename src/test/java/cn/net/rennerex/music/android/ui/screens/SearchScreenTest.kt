/*
 * Covers the search page against the stub backend: searching and playing a result, the locally
 * kept search history, and the hot-search list with its failure and retry. openSearch opens the
 * page and waits for the hot list. search replaces the text of the single editable field and then
 * presses the button labelled 搜索.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.net.rennerex.music.android.MainActivity
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.testing.StubEnvRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** 搜索页：搜索结果、播放、搜索历史、热搜及其错误状态 */
@RunWith(AndroidJUnit4::class)
class SearchScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubEnvRule()).around(compose)

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openSearch() {
        compose.onNodeWithContentDescription("搜索").performClick()
        waitForText("热搜榜")
    }

    private fun search(keyword: String) {
        // hasSetTextAction matches the input field, and onNode requires exactly one such node.
        compose.onNode(hasSetTextAction()).performTextReplacement(keyword)
        compose.onNodeWithText("搜索").performClick()
    }

    @Test
    fun searchResultPlaysInPlayer() {
        openSearch()
        search("雨")
        waitForText("雨季")
        compose.onNodeWithText("歌曲").assertExists()
        compose.onNodeWithText("雨季").performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("暂停").fetchSemanticsNodes().isNotEmpty()
        }
        // The tapped song's artist must be visible once playback has started.
        compose.onNodeWithText("南方乐队").assertExists()
        assertEquals("雨季", MusicPlayer.getInstance().playerState.value.currentMusic?.title)
    }

    @Test
    fun keywordLandsInHistoryIsRemovedAndHistoryCleared() {
        openSearch()
        search("夏夜")
        waitForText("专辑")
        // Pressing 清除 must bring back the history section, which now lists the keyword; deleting
        // that single entry removes the whole section.
        compose.onNodeWithContentDescription("清除").performClick()
        waitForText("搜索历史")
        compose.onNodeWithContentDescription("删除").performClick()
        compose.onNodeWithText("搜索历史").assertDoesNotExist()

        search("晨光")
        search("萤火")
        waitForText("歌曲")
        compose.onNodeWithContentDescription("清除").performClick()
        waitForText("搜索历史")
        // Two more searches give two history rows, each with its own 删除 button.
        compose.onAllNodesWithContentDescription("删除").assertCountEquals(2)
        compose.onNodeWithText("管理").performClick()
        compose.onNodeWithText("一键删除").performClick()
        compose.onNodeWithText("搜索历史").assertDoesNotExist()
        // Clear-all must also empty the stored history, which is read back through a new
        // SearchHistoryManager.
        assertEquals(emptyList<String>(), SearchHistoryManager(compose.activity).getHistory())
    }

    @Test
    fun hotSearchesShowErrorWhenServerIsDownAndRetry() {
        // The stub is taken down before the page opens, so the first hot-search load fails; it is
        // brought back up before 重试 is pressed.
        StubEnvRule.server.setDown(true)
        openSearch()
        waitForText("热搜加载失败")
        StubEnvRule.server.setDown(false)
        compose.onNodeWithText("重试").performClick()
        waitForText("南方来信")
        compose.onNodeWithText("夏栀").assertExists()
    }
}
