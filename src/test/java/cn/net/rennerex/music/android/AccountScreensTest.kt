/*
 * Runs Robolectric UI tests that launch MainActivity and drive the account screens through Compose
 * semantics, finding nodes by text, label, content description or click action. StubEnvRule wraps
 * the activity rule, and tests change its server object to set up state and read it back to check
 * what was persisted. Some tests sign in through StubEnvRule.login and skip the UI, while others
 * go through the login and register screens themselves. The avatar test also puts a one-image
 * media provider and its JPEG bytes behind the content resolver so the gallery picker has
 * something to list.
 */
package cn.net.rennerex.music.android

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.testing.StubEnvRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.io.ByteArrayOutputStream

/** 账号相关页面：注册、登录、我的、编辑资料、头像上传、隐私设置与个人主页 */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubEnvRule()).around(compose)

    /**
     * A getter, so each access reads whatever server StubEnvRule currently holds.
     */
    private val server get() = StubEnvRule.server

    /**
     * Polls for up to 10 seconds until at least one node matches, then returns the first one; on
     * timeout waitUntil throws and the test fails. With substring set, partial text such as an
     * error code inside a longer message will match.
     */
    private fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring = substring))[0]
    }

    /**
     * Requiring a click action skips plain labels with the same text; onNode still fails if more
     * than one clickable node matches.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    /**
     * Matches an editable node whose semantics text contains the label, so it depends on the
     * field's label being merged into its text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun openMine() {
        compose.onNodeWithText("我的").performClick()
        compose.waitForIdle()
    }

    /**
     * Uses the password stored on the server for that user; the !! fails at once if no such user
     * exists.
     */
    private fun signInAs(username: String) {
        StubEnvRule.login(username, server.userByName(username)!!.password)
        openMine()
    }

    @Test
    fun registerThenLogOut() {
        openMine()
        button("登录").performClick()
        compose.onNodeWithText("还没有账号？去注册").performClick()
        field("用户名").performTextInput("carol")
        field("昵称（可选）").performTextInput("卡萝尔")
        field("密码").performTextInput("carol123")
        field("确认密码").performTextInput("carol124")
        // Scrolled into view first because the register button can sit below the visible form.
        button("注册").performScrollTo().performClick()
        // The mismatched confirmation must be rejected on the screen before anything is sent.
        compose.onNodeWithText("两次输入的密码不一致").assertExists()
        field("确认密码").performTextReplacement("carol123")
        button("注册").performScrollTo().performClick()

        // waitForIdle inside the condition lets pending coroutines settle before each check of the
        // signed-in username.
        compose.waitUntil(10_000) { compose.waitForIdle(); SessionManager.currentUser.value?.username == "carol" }
        waitFor("编辑资料")
        assertEquals("卡萝尔", server.userByName("carol")!!.nickname)

        compose.onNodeWithText("设置").performScrollTo().performClick()
        // Assumes the settings screen has exactly one scrollable container.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("退出登录"))
        button("退出登录").performClick()
        button("确定").performClick()
        waitFor("未登录")
        assertTrue(SessionManager.token == null)
    }

    @Test
    fun loginRefusesEmptyAndWrongPasswordThenSignsIn() {
        openMine()
        button("登录").performClick()
        // The first click opens the login screen from Mine, and this second click submits the
        // login form with both fields empty.
        button("登录").performClick()
        compose.onNodeWithText("请输入用户名和密码").assertExists()

        field("用户名").performTextInput("alice")
        field("密码").performTextInput("wrong-pass")
        button("登录").performClick()
        waitFor("用户名或密码错误")

        field("密码").performTextReplacement("alice123")
        button("登录").performClick()
        waitFor("爱丽丝")
        button("编辑资料").assertExists()
        // The seeded account used here has id 1.
        assertEquals(1, SessionManager.currentUserId)
    }

    @Test
    fun mineShowsTheListeningStatsTheServerComputed() {
        StubEnvRule.login("alice", "alice123")
        runBlocking {
            // The plays are reported through the API before Mine is opened, so Mine's first load
            // already includes them; the third call repeats the first call's arguments.
            ApiService.reportPlay(1, 20).getOrThrow()
            ApiService.reportPlay(2, 24).getOrThrow()
            ApiService.reportPlay(1, 20).getOrThrow()
        }
        openMine()
        // 爱丽丝此前没有播放：累计与今日都是 64 秒，听过 2 首
        waitFor("1分钟")
        // Exactly two matches are expected, the total and today figures, so any other stat with
        // the same text would fail this.
        compose.onAllNodesWithText("1分钟").assertCountEquals(2)
        compose.onNodeWithText("2首").assertExists()
    }

    @Test
    fun nicknameChangeShowsOnMineAndOnTheServer() {
        signInAs("alice")
        button("编辑资料").performClick()
        compose.onNodeWithText("昵称").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("小爱")
        button("保存").performClick()
        waitFor("已保存")
        // Going back must show the new nickname on Mine, and the server record confirms that the
        // change was persisted.
        compose.onNodeWithContentDescription("返回").performClick()

        waitFor("小爱")
        assertEquals("小爱", server.userByName("alice")!!.nickname)
    }

    @Test
    fun avatarUploadFromAPickedGalleryImage() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Without this permission granted, the picker would have no gallery images to list.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // A 16x16 bitmap compressed to JPEG gives real image bytes; their length becomes the SIZE
        // column.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // 相册里放一张图片：查询结果由替身媒体库给出，内容登记在它的 content Uri 上
        ShadowContentResolver.registerProviderInternal("media", OneImageMediaStore("sunset.jpg", jpeg.size.toLong()))
        // Built from the same ID that the provider puts in its _ID column, so the picked row's Uri
        // matches the stream registered next.
        val imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, OneImageMediaStore.ID)
        // The supplier creates a new stream on every open, so the bytes can be read more than
        // once.
        shadowOf(app.contentResolver).registerInputStreamSupplier(imageUri) { jpeg.inputStream() }

        signInAs("alice")
        compose.onNode(hasContentDescription("头像") and hasClickAction()).performClick()
        button("更换头像").performClick()
        compose.onNodeWithText("从相册选择").performClick()
        // Picker entries are found by content description, which here is the display name the
        // provider returns.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription("sunset.jpg")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("sunset.jpg").performClick()
        button("确认使用").performClick()

        waitFor("头像已更新")
        val avatar = server.userByName("alice")!!.avatar
        // The server stores the uploaded avatar under an uploads path, and the session must hold
        // the same value.
        assertTrue(avatar.startsWith("/uploads/avatars/"))
        assertEquals(avatar, SessionManager.currentUser.value?.avatar)
    }

    @Test
    fun hiddenFavoritesAreNotShownOnThePublicProfile() {
        // The privacy flag is changed directly on the server before sign-in, so the profile is
        // fetched with it already off.
        server.userByName("bob")!!.showFavorites = false
        signInAs("alice")
        compose.onNodeWithText("听歌排行榜").performScrollTo().performClick()
        waitFor("鲍勃").performClick()

        waitFor("对方未公开收藏")
        compose.onNodeWithText("最近播放").assertExists()
        // Checks that only the switched-off section is hidden and play history still shows.
        compose.onNodeWithText("对方未公开播放历史").assertDoesNotExist()
    }

    @Test
    fun privacySwitchRevertsWhenTheSaveFails() {
        signInAs("alice")
        compose.onNodeWithText("设置").performScrollTo().performClick()
        compose.onNodeWithText("隐私设置").performClick()
        waitFor("公开我的收藏")
        // Every later request fails, so the toggle's save fails with status 503.
        server.setDown(true)
        compose.onNodeWithText("公开我的收藏").performClick()

        waitFor("503", substring = true)
        // The switch must be back in its earlier on state after the failure, and the server value
        // must be unchanged.
        compose.onNode(hasText("公开我的收藏") and hasClickAction()).assertIsOn()
        assertTrue(server.userByName("alice")!!.showFavorites)
    }

    /**
     * 替身媒体库：只有一张图片（Robolectric 自带的媒体库基于 SQLite，测试不用它）。
     */
    private class OneImageMediaStore(private val name: String, private val size: Long) : ContentProvider() {
        companion object { const val ID = 7L }

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
            val row = mapOf(
                MediaStore.Images.Media._ID to ID, MediaStore.Images.Media.DISPLAY_NAME to name,
                MediaStore.Images.Media.DATE_ADDED to 1_700_000_000L, MediaStore.Images.Media.SIZE to size,
                MediaStore.Images.Media.WIDTH to 16, MediaStore.Images.Media.HEIGHT to 16,
                MediaStore.Images.Media.BUCKET_ID to 1L, MediaStore.Images.Media.BUCKET_DISPLAY_NAME to "Camera"
            )
            // A null projection means all columns in the row map, in the map's order.
            val columns = projection ?: row.keys.toTypedArray()
            // A requested column that is not in the row map gets a null cell.
            return MatrixCursor(columns).apply { addRow(columns.map { row[it] }) }
        }
        override fun getType(uri: Uri) = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
