package cn.net.rennerex.music.android.testing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.LoginData
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.data.preferences.SettingsManager
import cn.net.rennerex.music.stubs.MusicServerStub
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * 测试环境规则：替身在本 JVM 里只启动一次；每个测试前把替身恢复到种子状态，清空 App 的
 * SharedPreferences 与会话，并把各个服务器地址设置指向替身。
 * [loginAs] 不为空时，在 Activity 启动前（规则链外层）以该用户登录。
 */
class StubEnvRule(private val loginAs: String? = null) : TestRule {

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            server.reset()
            resetApp(ApplicationProvider.getApplicationContext())
            ApiService.baseUrl = server.baseUrl
            // 其余地址设置（通知 WebSocket = server.notificationWsUrl、电视端口与扫描网段、云端中继）由加入它们的 issue 在此指向替身
            loginAs?.let { login(it, server.userByName(it)!!.password) }
            base.evaluate()
        }
    }

    /** 单例只在首次 init 时绑定 SharedPreferences；每个测试的 Application 是新的，所以解除旧绑定再重新初始化。 */
    private fun resetApp(context: Context) {
        for ((owner, prefsName) in listOf(SessionManager to "rennerex_user_session", SettingsManager to "rennerex_music_settings")) {
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().commit()
            owner.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        }
        SettingsManager.init(context)
        SessionManager.init(context)
        // 清掉内存里的当前用户、用户缓存，并断开通知连接
        SessionManager.logout()
    }

    companion object {
        /** 本 JVM 的音乐后端替身（首次使用时启动）。 */
        val server: MusicServerStub by lazy { MusicServerStub().apply { start() } }

        /** 经 ApiService.login 登录并保存会话（SessionManager.saveLogin）。 */
        fun login(username: String, password: String): LoginData {
            val data = runBlocking { ApiService.login(username, password) }.getOrThrow()
            SessionManager.saveLogin(data.token, data.refreshToken, data.user)
            return data
        }
    }
}
