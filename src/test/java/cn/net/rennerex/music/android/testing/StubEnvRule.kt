/*
 * A JUnit rule that prepares a clean environment before every test, then runs the test with
 * nothing undone afterwards. It repairs Compose's UI dispatcher, restores the music server stub to
 * its seed state, and clears the app's preferences, session, deep links, downloads and player. It
 * then points ApiService, the MediaPlayer shadow, TVRemoteController and the notification socket
 * at the stubs, and logs in when loginAs is set. The stubs live in the companion object and are
 * started lazily once per JVM. The rule has to be outer to the compose rule so all of this happens
 * before MainActivity launches.
 */
package cn.net.rennerex.music.android.testing

import android.content.Context
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import cn.net.rennerex.music.android.DeepLinkHandler
import cn.net.rennerex.music.android.QRCodeDeepLinkHandler
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.data.model.LoginData
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.data.preferences.SettingsManager
import cn.net.rennerex.music.android.data.remote.NotificationWebSocketClient
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.data.remote.TVRemoteController
import cn.net.rennerex.music.stubs.CloudRelayStub
import cn.net.rennerex.music.stubs.MusicServerStub
import cn.net.rennerex.music.stubs.TvDeviceStub
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * 测试环境规则：替身在本 JVM 里只启动一次；每个测试前把替身恢复到种子状态，清空 App 的
 * SharedPreferences 与会话，并把各个服务器地址设置指向替身。
 * [loginAs] 不为空时，在 Activity 启动前（规则链外层）以该用户登录。
 */
class StubEnvRule(private val loginAs: String? = null) : TestRule {

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            // Done first, before later steps have a chance to post work to the main thread.
            resetUiDispatcher()
            server.reset()
            resetApp(ApplicationProvider.getApplicationContext())
            ApiService.baseUrl = server.baseUrl
            // Robolectric 的 MediaPlayer 只播放登记过的数据源：替身的 /media/audio/N 按歌曲时长，其余（本地文件）30 秒
            ShadowMediaPlayer.setMediaInfoProvider { source ->
                val song = server.read { songs.firstOrNull { DataSource.toDataSource("${server.baseUrl}/media/audio/${it.id}") == source } }
                ShadowMediaPlayer.MediaInfo((song?.duration ?: 30) * 1000, 0)
            }
            // 电视与云端中继：恢复初始状态，断开 App 的遥控连接，端口、扫描网段（只扫回环）和中继地址指向替身
            tv.reset(); relay.reset(); TVRemoteController.disconnect()
            TVRemoteController.httpPort = tv.httpPort
            TVRemoteController.wsPort = tv.wsPort
            TVRemoteController.scanSubnet = "127.0.0"
            TVRemoteController.cloudWsUrl = relay.url
            NotificationWebSocketClient.currentWsUrl = server.notificationWsUrl
            // 通知 WebSocket 指向替身
            loginAs?.let { login(it, server.userByName(it)!!.password) }
            base.evaluate()
        }
    }

    /**
     * Compose 的 AndroidUiDispatcher.Main 是进程内单例，而 Robolectric 在测试之间清空主线程消息队列、换掉 Choreographer。
     * 上个测试末尾排上却被清掉的派发，会让它以为"已排期"而不再派发，GlobalSnapshotManager 从此不发快照变更，界面再不空闲。
     * 这里换上本测试的 Choreographer，清掉排期标记，再派发一次，把积压的任务跑完。
     */
    private fun resetUiDispatcher() {
        // Takes the process-wide dispatcher out of AndroidUiDispatcher.Main, since that object
        // survives from test to test.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        // Holds the dispatcher's own lock, so a concurrent dispatch cannot read a half-updated
        // choreographer or half-reset flags.
        synchronized(field("lock").get(dispatcher)) {
            field("choreographer").set(dispatcher, Choreographer.getInstance())
            field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
            field("scheduledFrameDispatch").setBoolean(dispatcher, false)
        }
        // With both flags cleared, dispatching an empty task schedules a fresh dispatch, which
        // also runs the tasks left queued.
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** 单例只在首次 init 时绑定 SharedPreferences；每个测试的 Application 是新的，所以解除旧绑定再重新初始化。 */
    private fun resetApp(context: Context) {
        // commit writes the cleared preferences synchronously. Nulling the singleton's static
        // prefs field lets the following init bind to this test's context.
        for ((owner, prefsName) in listOf(SessionManager to "rennerex_user_session", SettingsManager to "rennerex_music_settings")) {
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().commit()
            owner.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        }
        SettingsManager.init(context)
        SessionManager.init(context)
        // 清掉内存里的当前用户、用户缓存，清零通知的未读数与新通知标记，并断开通知连接
        SessionManager.logout()
        // 上个测试没处理完的 Deep Link 与扫码登录码
        DeepLinkHandler.consumePendingDeepLink()
        QRCodeDeepLinkHandler.consumePendingCode()
        // 下载列表和播放器是进程内单例：换到新的 Application，清空上个测试的下载与播放
        MusicDownloadManager.init(context)
        runBlocking { MusicDownloadManager.deleteAllDownloads() }
        MusicPlayer.getInstance().initialize(context)
    }

    companion object {
        /** 本 JVM 的音乐后端替身（首次使用时启动）。 */
        val server: MusicServerStub by lazy { MusicServerStub().apply { start() } }

        /** 电视端替身（首次使用时启动）与云端中继（电视已在其上线）。 */
        val tv: TvDeviceStub by lazy { TvDeviceStub().apply { start(0, 0) } }
        /**
         * Touching relay also starts tv, because the relay registers the TV as soon as it starts.
         */
        val relay: CloudRelayStub by lazy { CloudRelayStub().apply { start(); register(tv) } }

        /** 经 ApiService.login 登录并保存会话（SessionManager.saveLogin）。 */
        fun login(username: String, password: String): LoginData {
            // getOrThrow fails the calling test if the stub refuses the credentials.
            val data = runBlocking { ApiService.login(username, password) }.getOrThrow()
            SessionManager.saveLogin(data.token, data.refreshToken, data.user)
            return data
        }
    }
}
