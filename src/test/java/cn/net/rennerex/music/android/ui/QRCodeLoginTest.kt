/*
 * UI tests log alice in through the stub and confirm a TV login code reached three ways: a camera
 * scan, a gallery image and a deep link. They also show that an expired code is refused. Each test
 * creates a fresh code on the stub and feeds it in through its entry point. confirmAndCheck then
 * confirms the login on screen and reads the code's status back from the server. Camera and
 * gallery results are injected by answering the Activity the scan screen started, with a result
 * Intent.
 */
package cn.net.rennerex.music.android.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import cn.net.rennerex.music.android.MainActivity
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.testing.StubEnvRule
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 扫码登录电视端：拍照、相册图片、Deep Link 三种入口，过期码被拒 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")  // 扫码页不滚动，屏幕要放得下两个按钮
class QRCodeLoginTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The outer rule logs alice in before the compose rule launches MainActivity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StubEnvRule(loginAs = "alice")).around(compose)

    private fun newTvCode() = StubEnvRule.server.createQrLoginCode("客厅电视", "tv", 300)

    /**
     * Waits up to 10 s for any node with the text, merged tree included; a timeout fails the test.
     */
    private fun waitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openScanScreen() {
        compose.onNodeWithText("我的").performClick()
        // The entry sits lower on the profile page, so it is scrolled into view before the click.
        compose.onNodeWithText("扫一扫").performScrollTo().performClick()
        waitText("拍照扫码")
    }

    /** 回答扫码页启动的下一个 Activity（扫码器或相册） */
    private fun answerStartedActivity(data: Intent) {
        val shadow = shadowOf(compose.activity)
        // 跳过 MainActivity 启动时的通知权限请求
        val started = generateSequence { shadow.nextStartedActivityForResult }
            .first { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
        // The result is delivered on the UI thread, as if the scanner or gallery had returned
        // RESULT_OK with the given data.
        compose.runOnUiThread { shadow.receiveResult(started.intent, Activity.RESULT_OK, data) }
    }

    /** 显示电视信息后确认，服务器上该码变为已使用 */
    private fun confirmAndCheck(code: String) {
        waitText("客厅电视")
        waitText("智能电视")
        // Also requiring a click action picks the button rather than another node showing the same
        // words.
        compose.onNode(hasText("确认登录") and hasClickAction()).performClick()
        waitText("TV端已成功登录")
        // Once confirmed, the stub reports the code's reason as "used".
        assertEquals("used", runBlocking { ApiService.parseQRCode(code) }.getOrThrow().reason)
    }

    @Test
    fun cameraScanConfirmsTvLogin() {
        val code = newTvCode()
        // Granted before the tap, so the camera path goes straight to the scanner instead of
        // asking for permission.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openScanScreen()
        compose.onNodeWithText("拍照扫码").performClick()
        // The scanner's answer is the deep-link text carrying the code, in the SCAN_RESULT extra.
        answerStartedActivity(Intent().putExtra("SCAN_RESULT", "yunnengmusic://login/$code"))
        confirmAndCheck(code)
    }

    @Test
    fun galleryImageConfirmsTvLogin() {
        val code = newTvCode()
        val uri = Uri.parse("content://qr.test/tv-login.png")
        // Any read of this content URI returns a generated QR image that encodes the same deep
        // link.
        shadowOf(compose.activity.contentResolver)
            .registerInputStream(uri, ByteArrayInputStream(qrPng("yunnengmusic://login/$code")))
        openScanScreen()
        compose.onNodeWithText("从相册选择").performClick()
        answerStartedActivity(Intent().setData(uri))
        confirmAndCheck(code)
    }

    @Test
    fun deepLinkConfirmsTvLogin() {
        val code = newTvCode()
        openDeepLink(code)
        confirmAndCheck(code)
    }

    @Test
    fun expiredCodeIsRefused() {
        val code = newTvCode()
        // The code is expired on the stub before the app sees it.
        StubEnvRule.server.expireQrCode(code)
        openDeepLink(code)
        waitText("二维码已过期，请刷新TV端二维码")
        waitText("重新扫描")
    }

    private fun openDeepLink(code: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("yunnengmusic://login/$code"))
        // Delivered as a new intent to the running activity, on the UI thread, as the system does
        // when a link reaches an already open activity.
        compose.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
        }
    }

    private fun qrPng(text: String): ByteArray {
        // Set modules become black pixels and the rest white; ImageIO, which runs on the host JVM,
        // encodes the image as PNG bytes.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
