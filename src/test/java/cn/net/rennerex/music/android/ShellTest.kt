/*
 * Runs MainActivity under Robolectric with the stub environment logged in as alice and checks the
 * app shell: bottom-tab selection, deep links for songs, playlists and login codes, the update
 * check and APK download, logout, and player settings. The helpers wait by polling the semantics
 * tree, and waitFor also lets the main thread finish its pending work on each poll, so coroutine
 * results and broadcasts are applied before the check runs. Update tests first let the startup
 * version check finish and only then publish a new version. Activity launches are read back
 * through Robolectric's shadow application.
 */
package cn.net.rennerex.music.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.data.preferences.SettingsManager
import cn.net.rennerex.music.android.data.remote.NotificationWebSocketClient
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.testing.StubEnvRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** 应用外壳：底部导航、Deep Link、更新、设置页 */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Ordered before the compose rule in the chain, so the stub and the login exist when
     * MainActivity starts.
     */
    private val env = StubEnvRule(loginAs = "alice")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun waitForText(text: String, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** 等待条件成立；每次检查前让主线程跑完已到的消息（协程回到主线程、广播） */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    /**
     * Items of a lazy list appear in the tree only once composed, so when the text is missing, the
     * first scrollable container is scrolled to it before the first match is clicked.
     */
    private fun click(text: String) {
        compose.waitForIdle()
        if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        }
        waitForText(text)
        compose.onAllNodesWithText(text)[0].performClick()
        compose.waitForIdle()
    }

    private fun openLink(uri: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent) }
        compose.waitForIdle()
    }

    /**
     * Restricting the match to selectable nodes finds the bottom tab rather than another node with
     * the same text.
     */
    private fun tab(title: String) = compose.onNode(hasText(title) and isSelectable())

    @Test
    fun startsOnHomeAndSwitchesTabs() {
        tab("首页").assertIsSelected()
        tab("发现").performClick()
        compose.waitForIdle()
        tab("发现").assertIsSelected()
        tab("我的").performClick()
        compose.waitForIdle()
        tab("我的").assertIsSelected()
        tab("首页").performClick()
        compose.waitForIdle()
        tab("首页").assertIsSelected()
    }

    @Test
    fun musicLinkPlaysTheSongAndBadIdShowsAnError() {
        // The stub has no song with this id, so loading fails with a toast, no song is set and the
        // app stays on the home tab.
        openLink("yunnengmusic://music/99999")
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("打开歌曲失败") == true }
        assertNull(MusicPlayer.getInstance().playerState.value.currentMusic)
        tab("首页").assertIsSelected()

        openLink("yunnengmusic://music/2")
        waitFor { MusicPlayer.getInstance().playerState.value.currentMusic?.id == 2 }
        waitForText("林间小路")
        // A song link plays only that song, so the playlist holds exactly one entry.
        assertEquals(1, MusicPlayer.getInstance().playerState.value.playlist.size)
    }

    @Test
    fun playlistLinkOpensThePlaylist() {
        openLink("yunnengmusic://playlist/3")
        waitForText("夏日民谣")
    }

    @Test
    fun coldStartWithPlaylistLinkOpensThePlaylist() {
        // Closing the rule's activity lets the link arrive as the launch intent of a new activity,
        // the cold-start path, instead of through onNewIntent.
        compose.activityRule.scenario.close()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("yunnengmusic://playlist/2"), ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use { waitForText("南方乐队的现场最爱") }
    }

    @Test
    fun loginLinkOpensTheScanScreenWhichTakesTheCode() {
        openLink("yunnengmusic://login/abc123")
        // The scan screen takes the pending code, so the flag turns false and a later consume
        // returns null.
        waitFor { !QRCodeDeepLinkHandler.hasPendingCode.value }
        assertNull(QRCodeDeepLinkHandler.consumePendingCode())
    }

    /** 等替身答完 MainActivity 启动时的检查更新（那时还没有新版本）再发布，免得它也弹出一个更新对话框 */
    private fun waitForStartupUpdateCheck() =
        waitFor { StubEnvRule.server.requests.any { it.startsWith("GET /api/app/version") } }

    private fun openSettings() {
        // The 设置 text must exist before the loop below tries to open it.
        tab("我的").performClick()
        waitForText("设置")
        // 统计加载后「我的」页内容会下移，点击可能落空：没进入设置页就再点一次
        waitFor {
            if (compose.onAllNodesWithText("播放设置").fetchSemanticsNodes().isEmpty()) {
                compose.onAllNodesWithText("设置").onFirst().performScrollTo().performClick()
                compose.waitForIdle()
            }
            compose.onAllNodesWithText("播放设置").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun publishedUpdateIsOfferedAndItsApkDownloaded() {
        // The startup check must be answered while no newer version exists, otherwise it could
        // raise an update dialog of its own.
        waitForStartupUpdateCheck()
        StubEnvRule.server.publishVersion(2, "1.1.0", "新增歌词")
        val context = ApplicationProvider.getApplicationContext<Context>()
        // With install permission granted, the app opens the downloaded APK directly rather than
        // the unknown-sources setting.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        openSettings()
        click("关于")
        click("检查更新")
        waitForText("发现新版本 1.1.0")
        click("立即更新")
        waitFor { compose.onAllNodesWithText("发现新版本 1.1.0").fetchSemanticsNodes().isEmpty() }
        // nextStartedActivity pops started intents until it returns null; earlier launches are
        // skipped, and first fails if no VIEW intent was started.
        val install = generateSequence { shadowOf(compose.activity.application).nextStartedActivity }
            .first { it.action == Intent.ACTION_VIEW }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The file is named after version code 2 and sits under updates in the external files
        // directory; a non-empty file shows the stub's APK was downloaded.
        val apk = File(File(context.getExternalFilesDir(null), "updates"), "update_2.apk")
        assertTrue(apk.length() > 0)
    }

    @Test
    fun withoutInstallPermissionTheDownloadedApkOpensTheUnknownSourcesSetting() {
        waitForStartupUpdateCheck()
        // No install permission is granted here, so after the download the app sends the user to
        // the per-app unknown-sources setting.
        StubEnvRule.server.publishVersion(2, "1.1.0")
        openSettings()
        click("关于")
        click("检查更新")
        waitForText("发现新版本 1.1.0")
        click("立即更新")
        // 之前可能已有别的启动（如通知权限请求），逐个取出，直到出现授权设置页
        val started = mutableListOf<String?>()
        val app = shadowOf(compose.activity.application)
        waitFor {
            // Each poll moves the intents started so far into the list, so one started before this
            // point is still counted.
            generateSequence { app.nextStartedActivity }.forEach { started += it.action }
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES in started
        }
    }

    @Test
    fun noNewerVersionSaysUpToDate() {
        // No newer version is published, so the check answers 已是最新版本.
        openSettings()
        click("关于")
        click("检查更新")
        waitForText("已是最新版本")
    }

    @Test
    fun logoutFromSettings() {
        assertTrue(SessionManager.isLoggedIn.value)
        // A nonzero unread count is set first, so its reset on logout can be seen.
        NotificationWebSocketClient.setUnreadCount(2)
        openSettings()
        click("退出登录")
        click("确定")
        waitFor { !SessionManager.isLoggedIn.value }
        waitForText("我的")
        tab("我的").assertIsSelected()
        assertFalse(SessionManager.isLoggedIn.value)
        // 下一个用户看不到上一个用户的未读数
        assertEquals(0, NotificationWebSocketClient.unreadCount.value)
    }

    @Test
    fun playerSettingsPersist() {
        openSettings()
        click("播放设置")
        click("唱片机")
        click("浮动玻璃")
        click("通知栏显示播放进度")
        // Reads the raw preferences file, so the test checks what is stored rather than
        // SettingsManager's in-memory values; the defaults -1 and true would fail the checks if a
        // key were missing.
        val prefs = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("rennerex_music_settings", Context.MODE_PRIVATE)
        // Enum settings are stored by their ordinal.
        assertEquals(SettingsManager.PlayerDiskStyle.RECORD_PLAYER.ordinal, prefs.getInt("player_disk_style", -1))
        assertEquals(SettingsManager.BottomNavStyle.FLOATING_GLASS.ordinal, prefs.getInt("bottom_nav_style", -1))
        assertFalse(prefs.getBoolean("show_notification_progress", true))
    }
}
