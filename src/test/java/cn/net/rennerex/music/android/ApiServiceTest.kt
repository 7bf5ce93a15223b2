/*
 * Calls ApiService, HomeDataManager and SessionManager directly against the server from
 * StubEnvRule, blocking each test with runBlocking. The login helper follows the name-plus-123
 * password convention and re-registers the session-expired callback so that it increments expired.
 * The tests cover token refresh and expiry rules, URL building and local-file detection, session
 * persistence in SharedPreferences, and one round trip each for home data, comments and avatar
 * upload.
 */
package cn.net.rennerex.music.android

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.HomeDataManager
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.testing.StubEnvRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File

/** ApiService 对替身服务器：登录规则（刷新、过期、错误）、地址拼接、各领域一次往返 */
@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {

    @get:Rule val env = StubEnvRule()

    private val server get() = StubEnvRule.server
    /**
     * JUnit creates a new test instance per test method, so this count starts at 0 in every test.
     */
    private var expired = 0

    /**
     * Each login replaces the callback, so it must run before any call that could expire the
     * session.
     */
    private fun login(name: String) = StubEnvRule.login(name, "${name}123").also { ApiService.setOnSessionExpired { expired++ } }

    @Test
    fun authHelpersRefreshRetryAndExpire() = runBlocking {
        assertEquals("请先登录", ApiService.getProfile().exceptionOrNull()?.message)
        val first = login("alice")

        // 401 → 刷新 → 重试一次成功
        SessionManager.updateTokens("stale", first.refreshToken)
        assertEquals("爱丽丝", ApiService.getProfile().getOrThrow().nickname)
        assertNotEquals("stale", SessionManager.token)
        assertEquals(0, expired)

        // 刷新失败 → onSessionExpired
        SessionManager.updateTokens("stale", "bad-refresh")
        assertEquals("登录已过期，请重新登录", ApiService.getListeningStats().exceptionOrNull()?.message)
        assertEquals(1, expired)

        // 刷新成功但新Token仍被拒（重试又是 401）→ onSessionExpired，不再刷新
        val second = login("alice")
        // With a zero lifetime, the token issued by the refresh is rejected too, so the retry gets
        // 401 again.
        server.tokenTtlSeconds = 0
        SessionManager.updateTokens("stale", second.refreshToken)
        assertEquals("登录已过期，请重新登录", ApiService.getFavorites().exceptionOrNull()?.message)
        assertEquals(2, expired)

        // 其他 ≥400 → 服务器错误
        server.tokenTtlSeconds = 3600
        login("alice")
        server.setDown(true)
        assertEquals("服务器错误 (503)", ApiService.getProfile().exceptionOrNull()?.message)
        assertEquals(2, expired)
    }

    @Test
    fun fullUrlAndLocalFile() {
        // The trailing slash is trimmed so the expected strings never contain a double slash.
        val base = ApiService.baseUrl.trimEnd('/')
        val local = File.createTempFile("song", ".mp3").apply { deleteOnExit() }.absolutePath
        assertTrue(ApiService.isLocalFile(local))
        assertEquals(local, ApiService.getFullUrl(local))
        // A device-storage path counts as local even though the file does not exist here, while an
        // uploads path does not.
        assertTrue(ApiService.isLocalFile("/storage/emulated/0/a.mp3"))
        assertFalse(ApiService.isLocalFile("/uploads/avatars/1.jpg"))
        assertEquals("$base/uploads/avatars/1.jpg", ApiService.getFullUrl("/uploads/avatars/1.jpg"))
        // A relative path without a leading slash still gets exactly one slash between base and
        // path.
        assertEquals("$base/media/audio/1", ApiService.getFullUrl("media/audio/1"))
        assertEquals("https://cdn.example/x.jpg", ApiService.getFullUrl("https://cdn.example/x.jpg"))
        assertEquals("", ApiService.getFullUrl(""))
    }

    @Test
    fun loginAndSessionPersistence() = runBlocking {
        // A wrong password returns a failed Result and does not throw.
        assertEquals(false, ApiService.login("alice", "wrong").isSuccess)
        val data = login("alice")
        val prefs = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("rennerex_user_session", Context.MODE_PRIVATE)
        assertEquals(data.token, prefs.getString("token", null))
        assertEquals("爱丽丝", prefs.getString("nickname", null))
        // 冷启动：解除旧绑定后 init 从存储恢复会话
        SessionManager.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        SessionManager.init(ApplicationProvider.getApplicationContext())
        assertEquals(data.user.id, SessionManager.currentUserId)
        assertTrue(SessionManager.isLoggedIn.value)
        SessionManager.logout()
        // Logout removes the stored token as well as the in-memory state, so later API calls fail
        // with the not-logged-in message.
        assertEquals(null, prefs.getString("token", null))
        assertFalse(SessionManager.isLoggedIn.value)
        assertEquals("请先登录", ApiService.getProfile().exceptionOrNull()?.message)
    }

    @Test
    fun homeDataAndPlaylistDetail() = runBlocking {
        val home = HomeDataManager.getHomeData().getOrThrow()
        assertTrue(home.banners.isNotEmpty() && home.playlists.isNotEmpty())
        val daily = home.daily_playlist!!
        val songs = HomeDataManager.getPlaylistSongs(daily.id).getOrThrow()
        // The daily playlist's declared count must match the number of songs actually fetched.
        assertEquals(daily.music_count, songs.size)
        val playlist = ApiService.getPlaylistDetail(home.playlists[0].id).getOrThrow()
        assertTrue(playlist.musicList!!.all { it.url.isNotEmpty() })
    }

    @Test
    fun commentReplyNotifies() = runBlocking {
        login("alice")
        // The first account comments, and then the second account replies and tries to delete the
        // first account's comment, which must fail.
        val comment = ApiService.createComment(1, "好听").getOrThrow()
        login("bob")
        val reply = ApiService.replyComment(comment.id, "同意").getOrThrow()
        assertEquals(comment.id, reply.parent_id)
        assertTrue(ApiService.deleteComment(comment.id).isFailure)
        val listed = ApiService.getComments(1).getOrThrow().list.first { it.id == comment.id }
        // Replies come back nested under their parent in the comment listing.
        assertEquals(listOf("同意"), listed.replies!!.map { it.content })
        login("alice")
        // single() requires exactly one notification, the one generated by the reply.
        val note = ApiService.getNotifications().getOrThrow().single()
        assertEquals("鲍勃" to "同意", note.from_nickname to note.content)
    }

    @Test
    fun uploadAvatar() = runBlocking {
        login("alice")
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        val uri = Uri.parse("content://test/avatar.png")
        // The avatar's bytes are registered on the content Uri so uploadAvatar can read them
        // through the resolver.
        shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream("png-bytes".toByteArray()))
        val url = ApiService.uploadAvatar(uri, "avatar.png", "image/png", resolver).getOrThrow()
        assertEquals(url, ApiService.getProfile().getOrThrow().avatar)
        // A raw GET of the full URL must return 200 and exactly the uploaded bytes.
        assertEquals(200 to "png-bytes", ApiService.rawGet(ApiService.getFullUrl(url), null))
    }
}
