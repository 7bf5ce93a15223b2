/*
 * UI tests drive the TV remote screen against the TV stub and cloud relay from StubEnvRule. They
 * connect over the LAN after discovering the loopback TV, over the relay either from the
 * discovered device or by connection code, and then check that pause and next change the TV's
 * state and the screen before disconnecting. Two lower-level tests use the LAN state socket and
 * TVRemoteController directly. The relay test checks that switching to LAN drops the cloud
 * connection. Each wait polls the stub or the UI for up to 10 s.
 */
package cn.net.rennerex.music.android.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.net.rennerex.music.android.MainActivity
import cn.net.rennerex.music.android.data.remote.LocalWebSocketClient
import cn.net.rennerex.music.android.data.remote.TVRemoteController
import cn.net.rennerex.music.android.testing.StubEnvRule
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** TV遥控器：发现回环电视并局域网连接、连接码云端连接，遥控改变电视播放状态，断开连接 */
@RunWith(AndroidJUnit4::class)
class TVRemoteTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StubEnvRule(loginAs = "alice")).around(compose)
    /**
     * A getter, so each read goes through the companion's lazily started stub.
     */
    private val tv get() = StubEnvRule.tv

    private fun waitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openRemote() {
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("TV遥控器").performScrollTo().performClick()
        waitText("TV遥控器")
    }

    /** 暂停与下一曲经当前连接方式到达电视，界面随电视状态更新，最后断开 */
    private fun pauseNextAndDisconnect() {
        waitText("电视上的晨曲")
        compose.onNodeWithContentDescription("暂停").performClick()
        // First waits for the stub itself to stop playing, then for the button to change to play,
        // so the test checks both delivery and the screen's update.
        compose.waitUntil(10_000) { !tv.playing }
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription("播放")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("下一曲").performClick()
        // The title comes from the stub's state after its next command.
        compose.waitUntil(10_000) { tv.currentTitle == "电视上的午后" }
        waitText("电视上的午后")
        compose.onNodeWithText("断开连接").performScrollTo().performClick()
        // Disconnecting counts as finished only when the disconnect button is gone from the
        // screen.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("断开连接")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun discoverLoopbackTvConnectAndControl() {
        openRemote()
        // The device is found because the rule limits scanning to the 127.0.0 loopback range where
        // the stub listens.
        waitText("示例电视")
        compose.onNodeWithText("示例电视").performClick()
        waitText("局域网")
        pauseNextAndDisconnect()
        // After disconnecting, the discovered device list shows again.
        waitText("示例电视")
    }

    @Test
    fun remoteConnectDiscoveredTvThroughRelay() {
        openRemote()
        waitText("示例电视")
        compose.onNodeWithContentDescription("远程连接").performClick()
        waitText("远程")
        pauseNextAndDisconnect()
    }

    @Test
    fun connectByConnectionCodeThroughRelay() {
        // The stub server maps this code to the TV stub's id and name; the same code is typed in
        // the app below.
        StubEnvRule.server.registerConnectionCode("246810", tv.deviceId, tv.name)
        openRemote()
        compose.onNodeWithContentDescription("云端连接").performClick()
        waitText("输入连接码")
        // The connection-code dialog's text field is the only node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput("246810")
        compose.onNodeWithText("连接").performClick()
        waitText("远程")
        waitText(tv.name)
        pauseNextAndDisconnect()
    }

    @Test
    fun lanStateSocketReadsTheStateSentWithTheHandshake() {
        val first = CompletableFuture<TVRemoteController.TVPlayState?>()
        // Connects straight to the stub's LAN socket. The future keeps only the first state
        // received, because later complete calls are ignored. get gives up after 10 s with an
        // exception.
        val client = LocalWebSocketClient("ws://127.0.0.1:${tv.wsPort}") { first.complete(it) }
        client.connect()
        assertEquals("电视上的晨曲", first.get(10, TimeUnit.SECONDS)?.currentMusic?.title)
        client.disconnect()
    }

    @Test
    fun switchingToLanClosesTheCloudConnection() {
        val device = TVRemoteController.TVDevice("127.0.0.1", tv.httpPort, "示例电视", true)
        TVRemoteController.connectToDeviceCloud(device)
        // relay.connected counts the app's open relay connections: it is 1 after the cloud connect
        // and must fall to 0 once the LAN connection replaces it.
        compose.waitUntil(10_000) { StubEnvRule.relay.connected == 1 }
        TVRemoteController.connectToDevice(device)
        compose.waitUntil(10_000) { StubEnvRule.relay.connected == 0 }
    }
}
