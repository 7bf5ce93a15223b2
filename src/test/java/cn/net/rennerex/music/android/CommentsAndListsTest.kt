/*
 * Drives MainActivity under Robolectric with the stub environment logged in as alice, while a
 * second account, bob, acts through raw HTTP calls to the stub server, so events arrive from
 * outside the app's session. Each test seeds data through ApiService or asBob, then navigates the
 * UI and checks both what is shown and what the stub server has stored, read through server.read.
 * Tests that rely on pushed replies first wait for server.notificationConnected("alice"), so a
 * reply is never sent before the socket is open. The helpers poll for up to 10 seconds because
 * network and socket work finish off the test thread.
 */
package cn.net.rennerex.music.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.Comment
import cn.net.rennerex.music.android.data.remote.NotificationWebSocketClient
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.testing.StubEnvRule
import cn.net.rennerex.music.stubs.StubNotification
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** 评论、消息通知、排行榜、播放历史与收藏：爱丽丝登录，鲍勃经替身的 HTTP 接口操作 */
@RunWith(RobolectricTestRunner::class)
class CommentsAndListsTest {
    /**
     * Not annotated as a rule itself; it runs inside the chain below, so StubEnvRule starts the
     * stub and logs alice in before this rule launches MainActivity.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubEnvRule(loginAs = "alice")).around(compose)

    /**
     * A getter, so each use returns whatever stub server StubEnvRule holds for the current test.
     */
    private val server get() = StubEnvRule.server

    /** 显示出来的文字（输入框里的不算） */
    private fun shown(text: String) = hasText(text, substring = true) and !hasSetTextAction()

    /**
     * Polls until at least one displayed, non-editable node contains the text, then returns the
     * first match; the test fails after 10 seconds if none appears.
     */
    private fun waitFor(text: String): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { compose.onAllNodes(shown(text)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(shown(text))[0]
    }

    /**
     * The inverse of waitFor: it succeeds once no displayed node contains the text, for example
     * after a delete removes a comment.
     */
    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(shown(text)).fetchSemanticsNodes().isEmpty() }

    /** 以鲍勃的身份调用替身的 HTTP 接口（与 App 的会话无关） */
    private fun asBob(method: String, path: String, body: String): JsonObject {
        // Opens a fresh connection for each call. A null token marks the login call, which is
        // always sent as POST with no Authorization header; the second call uses the given method
        // and bob's bearer token.
        fun call(path: String, body: String, token: String?): JsonObject {
            val c = URL(server.baseUrl + path).openConnection() as HttpURLConnection
            c.requestMethod = method.takeIf { token != null } ?: "POST"
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            c.setRequestProperty("Content-Type", "application/json")
            c.doOutput = true
            // Writing the body and then reading inputStream sends the request, and the whole
            // response is parsed as one JSON object.
            c.outputStream.use { it.write(body.toByteArray()) }
            return JsonParser.parseString(c.inputStream.bufferedReader().readText()).asJsonObject
        }
        // Bob logs in again on every asBob call, so each call makes two requests; the token is
        // read from data.token in the login response.
        val token = call("/api/auth/login", """{"username":"bob","password":"bob123"}""", null)
            .getAsJsonObject("data").get("token").asString
        return call(path, body, token)
    }

    /** 爱丽丝在《晨光》下的评论，鲍勃回复了它 */
    private fun aliceCommentWithBobsReply(reply: String): Comment {
        // Created through ApiService, which carries alice's session, so the comment belongs to
        // alice; getOrThrow fails the test if the create call failed.
        val mine = runBlocking { ApiService.createComment(1, "清晨听这首最舒服") }.getOrThrow()
        // The reply goes to the new comment's id, which makes alice the user who is notified.
        asBob("POST", "/api/comments/${mine.id}/replies", """{"content":"$reply"}""")
        return mine
    }

    /**
     * Switches to the 我的 tab and opens one of its entries, scrolling first because the entry may
     * be off screen.
     */
    private fun openFromMine(entry: String) {
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText(entry).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun pushedReplyRaisesTheBadgeListsAndOpensTheCommentHighlighted() {
        val mine = runBlocking { ApiService.createComment(1, "清晨听这首最舒服") }.getOrThrow()
        // 鲍勃随后的 22 条评论把爱丽丝的评论挤到第二页
        repeat(22) { asBob("POST", "/api/music/1/comments", """{"content":"刷屏评论$it"}""") }
        // Opening 我的 shows the 消息通知 entry whose badge is checked below.
        compose.onNodeWithText("我的").performClick()
        // The reply must be posted only after the socket is connected, otherwise the push could be
        // missed.
        compose.waitUntil(10_000) { server.notificationConnected("alice") }

        asBob("POST", "/api/comments/${mine.id}/replies", """{"content":"同感，百听不厌"}""")
        // The badge counts the one pushed reply and appears as text 1 in the same node as the 消息通知
        // label.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("消息通知") and hasText("1")).fetchSemanticsNodes().isNotEmpty()
        }
        // 另一条已读通知指向爱丽丝的评论本身
        val bobId = server.userByName("bob")!!.id
        // Inserted straight into the stub's store, so no push is sent and the unread count stays
        // at one; it gives the list a second notification whose target is the top-level comment
        // itself.
        server.read { notifications.add(StubNotification(newId(), mine.user_id, bobId, mine.id, 1, "顶一下", true, mine.created_at)) }

        compose.onNodeWithText("消息通知").performScrollTo().performClick()
        waitFor("鲍勃 回复了你")
        compose.onNodeWithText("同感，百听不厌").assertExists()
        // Only the pushed reply carries the 未读 marker, because the inserted notification is
        // already marked read.
        compose.onNodeWithContentDescription("未读").assertExists()
        // Opening the list zeroes the client-side counters, even though the item on screen still
        // shows as unread.
        assertEquals(0, NotificationWebSocketClient.unreadCount.value)
        assertEquals(false, NotificationWebSocketClient.hasNewNotification.value)

        compose.onNodeWithText("同感，百听不厌").performClick()
        // Alice's comment is on screen even though it sits on the second page: 1 + 22 = 23
        // comments, and page one holds only the newest 20.
        waitFor("清晨听这首最舒服").assertIsDisplayed()
        compose.onNodeWithText("鲍勃：同感，百听不厌").assertIsDisplayed()

        compose.onNodeWithContentDescription("返回").performClick()
        // The read notification also opens the comment page at alice's comment.
        waitFor("顶一下").performClick()
        waitFor("清晨听这首最舒服").assertIsDisplayed()
        compose.onNodeWithContentDescription("返回").performClick()
        // Marking everything read clears every 未读 marker, and the change is stored on the server,
        // as the assertion below checks.
        waitFor("全部已读").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("未读").fetchSemanticsNodes().isEmpty() }
        assertTrue(server.read { notifications.all { it.is_read } })
    }

    @Test
    fun replyPushedWhileOnHomeShowsOnceAndDotsMineUntilNotificationsOpen() {
        // Alice stays on the home tab here, so the push can surface only as a toast and as the dot
        // on the 我的 tab.
        val mine = runBlocking { ApiService.createComment(1, "清晨听这首最舒服") }.getOrThrow()
        compose.waitUntil(10_000) { server.notificationConnected("alice") }
        asBob("POST", "/api/comments/${mine.id}/replies", """{"content":"同感"}""")
        // The dot is exposed as the state description 有新通知 on the 我的 tab.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("我的") and hasStateDescription("有新通知")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "鲍勃：同感" }
        openFromMine("消息通知")
        waitFor("鲍勃 回复了你")
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("消息通知")
        // Visiting the notification list clears the dot once the app is back on 我的.
        compose.onNode(hasStateDescription("有新通知")).assertDoesNotExist()
        // Exactly one toast over the whole test shows that the single pushed reply is not shown
        // twice.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun longReplyLargerThanOneSocketReadIsPushedWhole() {
        val mine = runBlocking { ApiService.createComment(1, "清晨听这首最舒服") }.getOrThrow()
        compose.waitUntil(10_000) { server.notificationConnected("alice") }
        // 1600 characters, which is 4800 bytes in UTF-8 before JSON framing, meant to exceed what
        // one socket read delivers.
        val long = "同感".repeat(800)
        asBob("POST", "/api/comments/${mine.id}/replies", """{"content":"$long"}""")
        // Matching the full text shows the message was not cut at a read boundary.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "鲍勃：$long" }
    }

    @Test
    fun failedCommentsPageOffersRetryAtTheFootOfTheList() {
        // 25 条评论：第一页是新的 20 条，第二页是最早的 5 条
        repeat(25) { asBob("POST", "/api/music/1/comments", """{"content":"刷屏评论$it"}""") }
        // Opens song 1 through its deep link, delivered to the running activity as a new intent.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("yunnengmusic://music/1"))
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, link) }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("功能栏").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("功能栏").performClick()
        compose.onNodeWithText("评论").performClick()
        // 刷屏评论24 is the newest comment, so it appears on the first page.
        waitFor("刷屏评论24")

        // With the stub down, loading the next page fails.
        server.setDown(true)
        val list = compose.onNode(hasScrollToIndexAction())
        // Index 19 is the 20th item, the end of the first page, and reaching it triggers the load
        // of page two.
        list.performScrollToIndex(19)
        waitFor("重试")
        server.setDown(false)
        // The retry button sits at the foot of the list; it is clicked only after the stub is back
        // up, so the request succeeds.
        compose.onNodeWithText("重试").performScrollTo().performClick()
        // performScrollToNode throws while the node is not in the list, so runCatching turns it
        // into a poll that ends once 刷屏评论0, the oldest comment and on page two, has loaded.
        compose.waitUntil(10_000) { runCatching { list.performScrollToNode(shown("刷屏评论0")) }.isSuccess }
    }

    @Test
    fun postCommentAndReplyThenDeleteThem() {
        // Starting from the notification opens alice's comment page with bob's reply already on
        // it.
        val mine = aliceCommentWithBobsReply("好听")
        openFromMine("消息通知")
        waitFor("好听").performClick()
        waitFor("清晨听这首最舒服")

        // The page has one text field; sending with no reply target creates a top-level comment,
        // hence parent_id null.
        compose.onNode(hasSetTextAction()).performTextInput("这是我的新评论")
        compose.onNode(hasText("发送") and hasClickAction()).performClick()
        waitFor("这是我的新评论")
        assertTrue(server.read { comments.any { it.content == "这是我的新评论" && it.parent_id == null } })

        // 回复鲍勃的回复（评论里最后一个“回复”）：挂在爱丽丝的评论下，并记下被回复的人
        compose.onAllNodes(hasText("回复") and hasClickAction() and hasAnyAncestor(hasText("鲍勃：好听"))).onLast().performScrollTo().performClick()
        // Choosing a reply target changes the input hint so it names bob.
        compose.onNodeWithText("回复 @鲍勃").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("谢谢鲍勃")
        compose.onNode(hasText("发送") and hasClickAction()).performClick()
        waitFor("爱丽丝 回复 鲍勃：谢谢鲍勃")
        // The reply is attached to alice's top-level comment, not to bob's reply, and it records
        // bob's user id 2 as reply_to_user_id.
        assertTrue(server.read { comments.any { it.content == "谢谢鲍勃" && it.parent_id == mine.id && it.reply_to_user_id == 2 } })

        compose.onAllNodes(hasContentDescription("删除") and hasAnyAncestor(hasText("爱丽丝 回复 鲍勃：谢谢鲍勃"))).onLast().performScrollTo().performClick()
        waitGone("谢谢鲍勃")
        // With the reply gone, the test relies on the first remaining delete button belonging to
        // the comment just posted; alice's original comment stays, so bob's reply still shows.
        compose.onAllNodesWithContentDescription("删除")[0].performScrollTo().performClick()
        waitGone("这是我的新评论")
        assertTrue(server.read { comments.none { it.content == "这是我的新评论" || it.content == "谢谢鲍勃" } })
        compose.onNodeWithText("鲍勃：好听").assertExists()
    }

    @Test
    fun leaderboardRanksByListeningTimeAndOpensAReadOnlyHistory() {
        // 爱丽丝听了 30+24+20+28 = 102 秒，多于种子里鲍勃的 86 秒
        runBlocking { listOf(1 to 30, 2 to 24, 3 to 20, 4 to 28).forEach { (id, s) -> ApiService.reportPlay(id, s).getOrThrow() } }
        openFromMine("听歌排行榜")
        val alice = waitFor("爱丽丝")
        val bob = waitFor("鲍勃")
        // A smaller top in root coordinates means alice's row is drawn above bob's, so she is
        // ranked higher.
        assertTrue(alice.getUnclippedBoundsInRoot().top < bob.getUnclippedBoundsInRoot().top)

        // Opens bob's profile; his recent plays come from the stub's seed data, among them 南方来信.
        bob.performClick()
        waitFor("最近播放").performScrollTo().performClick()
        waitFor("南方来信")
        compose.onNodeWithText("播放历史").assertExists()
        // Another user's history is read-only, so there is no 清空 action.
        compose.onNodeWithContentDescription("清空").assertDoesNotExist()
    }

    @Test
    fun historyListsPlayedSongsPlaysOneAndClears() {
        runBlocking {
            // Songs 1 and 2 are reported one after the other, and both must then be listed.
            ApiService.reportPlay(1, 30).getOrThrow()
            ApiService.reportPlay(2, 24).getOrThrow()
        }
        openFromMine("播放历史")
        waitFor("林间小路")
        waitFor("晨光").performClick()
        // Tapping a history row plays the song through the shared MusicPlayer instance.
        compose.waitUntil(10_000) { MusicPlayer.getInstance().playerState.value.currentMusic?.title == "晨光" }

        // The toolbar 清空 opens a confirmation dialog; the clickable 清空 matched after it is the
        // dialog's confirm button.
        compose.onNodeWithContentDescription("清空").performClick()
        compose.onNodeWithText("确定要清空所有播放历史吗？此操作不可恢复。").assertExists()
        compose.onNode(hasText("清空") and hasClickAction()).performClick()
        waitFor("暂无播放历史")
        // The history of user 1, which is alice in these tests, is now empty on the stub.
        assertTrue(server.read { history(1).isEmpty() })
    }

    @Test
    fun removingAFavouriteSongTakesItOffTheListAndTheServer() {
        runBlocking {
            ApiService.addFavorite(1).getOrThrow()
            ApiService.addFavorite(4).getOrThrow()
        }
        openFromMine("我的收藏")
        waitFor("南方来信")
        waitFor("晨光")
        // Only the heart inside the 晨光 row is tapped.
        compose.onNode(hasContentDescription("取消收藏") and hasAnyAncestor(hasText("晨光"))).performClick()
        waitGone("晨光")
        compose.onNodeWithText("南方来信").assertExists()
        // Song 4 is the only favourite target left for user 1.
        assertEquals(listOf(4), server.read { favorites.filter { it.user_id == 1 }.map { it.target_id } })
    }
}
