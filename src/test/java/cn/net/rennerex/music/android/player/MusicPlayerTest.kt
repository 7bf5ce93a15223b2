/*
 * Robolectric tests drive the process-wide MusicPlayer against the stub music server, with alice
 * logged in by StubEnvRule. The tests cover how the queue moves and grows, seeking and automatic
 * advance, and the play report sent to the server. They also check that a downloaded file is
 * played before a server URL, that song details are fetched when the URL is missing, and that the
 * PlayerService notification and media keys control playback. Player work only takes effect after
 * idle() drains the paused main looper. Results that come from background threads are polled with
 * waitUntil.
 */
package cn.net.rennerex.music.android.player

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaSessionManager
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.testing.StubEnvRule
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** 播放队列规则、本地文件优先、通知栏按钮、媒体按键 */
@RunWith(RobolectricTestRunner::class)
class MusicPlayerTest {
    /**
     * Runs before each test: it resets the stub and the app singletons, then logs in as alice, so
     * the play report checked later is filed under alice's user id.
     */
    @get:Rule val env = StubEnvRule(loginAs = "alice")

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val player = MusicPlayer.getInstance()
    /**
     * A getter, so every read returns the player's latest state rather than a snapshot taken when
     * the test class was built.
     */
    private val state get() = player.playerState.value

    /**
     * Fetches each id from the stub in the order given; getOrThrow fails the test at once if the
     * stub has no such song.
     */
    private fun songs(vararg ids: Int): List<Music> = ids.map { runBlocking { ApiService.getMusicDetail(it).getOrThrow() } }

    /**
     * Robolectric's main looper is paused, so prepared and completion callbacks, and the state
     * they publish, only run when it is drained here.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** 等后台线程（取详情、上报）的结果 */
    private fun waitUntil(done: () -> Boolean) {
        // Polls every 20 ms for up to 5 s, draining the main looper each round so main-thread
        // results posted by background threads can land; the final assert fails the test if time
        // ran out.
        val deadline = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
        assertTrue(done())
    }

    @Test
    fun queueRules() {
        val list = songs(1, 2, 3)
        // Starts at index 2 (song 3); the player reports buffering until the looper is drained and
        // the MediaPlayer is prepared.
        player.setPlaylist(list, 2)
        assertTrue(state.isBuffering)
        idle()
        assertEquals(3, state.currentMusic?.id)
        assertTrue(state.isPlaying)
        // The duration comes from the rule's media info provider, which multiplies the stub song's
        // seconds by 1000, so song 3 lasts 20 s.
        assertEquals(20_000L, state.duration)

        // Next from the last index wraps to 0, previous from 0 wraps back to 2, and previous again
        // moves to 1.
        player.playNext(); idle()
        assertEquals(0, state.currentIndex)
        player.playPrevious(); idle()
        assertEquals(2, state.currentIndex)
        player.playPrevious(); idle()
        assertEquals(1, state.currentIndex)

        // 已在队列中的歌跳过去，新歌插在当前歌之后
        player.playMusic(list[0]); idle()
        assertEquals(0, state.currentIndex)
        // Song 4 is new, so it is inserted right after the current index 0: [1, 2, 3] becomes [1,
        // 4, 2, 3] and becomes current at index 1.
        player.playMusic(songs(4)[0]); idle()
        assertEquals(listOf(1, 4, 2, 3), state.playlist.map { it.id })
        assertEquals(1, state.currentIndex)

        player.togglePlayPause()
        assertFalse(state.isPlaying)
        // Seeking while paused updates the reported position at once.
        player.seekTo(25_000)
        assertEquals(25_000L, state.currentPosition)
        player.togglePlayPause()
        assertTrue(state.isPlaying)
        // 播完（28 秒）自动下一首，并上报这首听了 3 秒
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(2, state.currentMusic?.id)
        val alice = StubEnvRule.server.userByName("alice")!!.id
        // The report reaches the stub from a background thread, so the test polls the server's
        // play records instead of asserting right away.
        waitUntil { StubEnvRule.server.read { plays.any { it.user_id == alice && it.music_id == 4 && it.duration == 3 } } }

        player.setPlaylist(emptyList())
        // An empty playlist returns the whole state to a default PlayerState().
        assertEquals(PlayerState(), state)
    }

    @Test
    fun downloadedFilePlaysBeforeServerUrl() {
        val (downloaded, online) = songs(1, 2)
        // Only song 1 is downloaded; song 2 stays online-only.
        assertTrue(runBlocking { MusicDownloadManager.downloadMusic(downloaded) }.isSuccess)
        val sources = mutableListOf<DataSource>()
        // Replaces the rule's provider for this test so that every data source handed to a
        // MediaPlayer is recorded; each is given 30 s.
        ShadowMediaPlayer.setMediaInfoProvider { sources += it; ShadowMediaPlayer.MediaInfo(30_000, 0) }

        player.setPlaylist(listOf(downloaded, online)); idle()
        // The downloaded song is opened from its local path, not from the server URL.
        assertEquals(DataSource.toDataSource(MusicDownloadManager.getLocalMusicPath(1)!!), sources.last())
        player.playNext(); idle()
        assertEquals(DataSource.toDataSource("${StubEnvRule.server.baseUrl}/media/audio/2"), sources.last())

        // 没有地址的歌先取详情
        player.playMusic(online.copy(id = 3, url = ""))
        waitUntil { state.isPlaying }
        assertEquals(DataSource.toDataSource("${StubEnvRule.server.baseUrl}/media/audio/3"), sources.last())
        // The title comes from the fetched details of song 3, not from song 2's title copied into
        // the request.
        assertEquals("风的方向", state.currentMusic?.title)
    }

    @Test
    fun notificationButtonsDoWhatTheySay() {
        // Creates the service directly, then registers its binder so that binding to the
        // PlayerService component returns this instance.
        val service = Robolectric.buildService(PlayerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), service.onBind(null))
        player.setPlaylist(songs(1, 2)); idle()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Looks the notification up again on each call, so assertions see the latest one posted
        // under NOTIFICATION_ID.
        fun shown() = notifications.getNotification(PlayerService.NOTIFICATION_ID)
        assertEquals("晨光", shown().extras.getString("android.title"))
        // Action 1 is the play/pause button; while playing, its label reads pause.
        assertEquals("暂停", shown().actions[1].title)

        fun send(action: String) = service.onStartCommand(Intent(app, PlayerService::class.java).setAction(action), 0, 1)
        // Each action is sent twice to show that it sets the state rather than toggling it; a
        // second pause leaves playback paused.
        repeat(2) { send(PlayerService.ACTION_PAUSE) }
        assertFalse(state.isPlaying)
        assertEquals("播放", shown().actions[1].title)
        repeat(2) { send(PlayerService.ACTION_PLAY) }
        assertTrue(state.isPlaying)
        send(PlayerService.ACTION_NEXT); idle()
        assertEquals("林间小路", shown().extras.getString("android.title"))

        // Stop is sent while already paused; afterwards the service must have stopped itself and
        // the position must be back to 0.
        send(PlayerService.ACTION_PAUSE)
        send(PlayerService.ACTION_STOP)
        assertFalse(state.isPlaying)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(0L, state.currentPosition)
        // 停止后“播放”从头重播当前歌
        send(PlayerService.ACTION_PLAY); idle()
        assertTrue(state.isPlaying)
        assertEquals(2, state.currentMusic?.id)
    }

    @Test
    fun lateCoverDoesNotBringBackThePreviousSong() {
        val service = Robolectric.buildService(PlayerService::class.java).create().get()
        // The first song has a cover, so its cover is loaded asynchronously in the service's scope
        // before the metadata is published.
        service.updateMediaMetadata("晨光", "林间风", 30_000, songs(1)[0].cover); idle()
        // 上一首的封面还在加载时换成没有封面的歌
        service.updateMediaMetadata("林间小路", "林间风", 30_000, null)
        // serviceScope and the session's mImpl.mMetadata are read reflectively; waiting until the
        // scope's Job has no children means the late cover load has finished.
        val scope = ReflectionHelpers.getField<CoroutineScope>(service, "serviceScope")
        waitUntil { scope.coroutineContext[Job]!!.children.none() }
        val session = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField(service, "mediaSession"), "mImpl")
        // The later song's title must survive, even though the earlier song's cover load finished
        // after it.
        assertEquals("林间小路", ReflectionHelpers.getField<MediaMetadataCompat>(session, "mMetadata").getString(MediaMetadataCompat.METADATA_KEY_TITLE))
    }

    /** 接口 [iface] 的代理：方法 [name] 由 [answer] 回答，其余交给 Robolectric 的空实现 */
    private fun proxy(iface: String, name: String, answer: (Array<Any?>) -> Any?): Any {
        // Builds a JDK dynamic proxy for the named interface. Calls whose method name matches are
        // answered by answer, with null args replaced by an empty array; every other call is
        // passed to Robolectric's deep proxy. Matching is by name only, so all overloads of that
        // name reach answer.
        val type = Class.forName(iface)
        val rest = ReflectionHelpers.createDeepProxy(type)
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == name) answer(args ?: emptyArray()) else method.invoke(rest, *(args ?: emptyArray()))
        }
    }

    /** Robolectric 没有媒体会话服务：像系统那样，把控制端发出的媒体按键交给会话的回调 */
    private fun routeMediaButtonsToSessions() {
        // Swaps the manager's service for a proxy. createSession returns a session whose
        // controller's sendMediaButton calls the session callback's onMediaButton with an
        // ACTION_MEDIA_BUTTON intent that carries the key. The callback is the first createSession
        // argument that is an ISessionCallback, and sendMediaButton's first two arguments are
        // taken as package and key.
        val callbackType = Class.forName("android.media.session.ISessionCallback")
        val sessions = proxy("android.media.session.ISessionManager", "createSession") { args ->
            val callback = args.first { callbackType.isInstance(it) }
            val onMediaButton = callbackType.getMethod("onMediaButton", String::class.java, Int::class.java, Int::class.java,
                Intent::class.java, Int::class.java, ResultReceiver::class.java)
            val controller = proxy("android.media.session.ISessionController", "sendMediaButton") { (pkg, key) ->
                onMediaButton.invoke(callback, pkg, 0, 0, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key as KeyEvent), 0, null)
                true
            }
            proxy("android.media.session.ISession", "getController") { controller }
        }
        MediaSessionManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
            .set(app.getSystemService(MediaSessionManager::class.java), sessions)
    }

    @Test
    fun mediaButtonsReachTheSession() {
        // Must run before the service is created, so that the session the service creates is built
        // through the proxy.
        routeMediaButtonsToSessions()
        val service = Robolectric.buildService(PlayerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), service.onBind(null))
        player.setPlaylist(songs(1, 2)); idle()
        fun press(code: Int) {
            // Only a key-down event is sent; each press is delivered through onStartCommand, then
            // the looper is drained.
            val key = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, code))
            service.onStartCommand(key, 0, 1); idle()
        }
        press(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertFalse(state.isPlaying)
        press(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertTrue(state.isPlaying)
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals(2, state.currentMusic?.id)
        // 暂停时停止：不会又播起来
        press(KeyEvent.KEYCODE_MEDIA_PAUSE)
        press(KeyEvent.KEYCODE_MEDIA_STOP)
        assertFalse(state.isPlaying)
    }
}
