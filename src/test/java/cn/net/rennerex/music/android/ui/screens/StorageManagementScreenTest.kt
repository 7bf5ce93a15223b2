/*
 * Checks the size readouts and clear actions of the storage management page against the real
 * stores. The test downloads two songs through MusicDownloadManager, puts a bitmap into the Coil
 * memory cache and writes an update package into UpdateManager's directory, then opens the page
 * from settings on the 我的 tab. assertRow and clear first scroll the page's scrollable container to
 * the row. Each clear is followed by a check on the displayed size and on the underlying store.
 */
package cn.net.rennerex.music.android.ui.screens

import android.graphics.Bitmap
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.net.rennerex.music.android.MainActivity
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.ImageCache
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.data.update.UpdateManager
import cn.net.rennerex.music.android.testing.StubEnvRule
import coil.memory.MemoryCache
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** 存储管理页：各项大小，清理已下载音乐、图片缓存和更新安装包 */
@RunWith(AndroidJUnit4::class)
class StorageManagementScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubEnvRule()).around(compose)

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** 滚到某一行，看它显示的大小 */
    private fun assertRow(row: String, value: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(row))
        // The node must carry both the row label and the value, so the size is matched inside that
        // row rather than anywhere on screen.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(row) and hasText(value)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** 点某一行的"清理"并确认，等它的提示出现 */
    private fun clear(row: String, message: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(row))
        // hasParent limits the match to the 清理 button inside the given row.
        compose.onNode(hasText("清理") and hasParent(hasText(row))).performClick()
        waitForText("确定清理")
        compose.onNodeWithText("确定清理").performClick()
        waitForText(message)
    }

    @Test
    fun showsSizesAndClearsDownloadsImageCacheAndUpdates() {
        val context = compose.activity.applicationContext
        runBlocking {
            // 林间小路 24 秒、风的方向 20 秒：44 字节头 + 每秒 8000 字节，共 352088 字节
            MusicDownloadManager.downloadMusic(ApiService.getMusicDetail(2).getOrThrow()).getOrThrow()
            MusicDownloadManager.downloadMusic(ApiService.getMusicDetail(3).getOrThrow()).getOrThrow()
        }
        // 一张已加载进内存缓存的图片（100×100 ARGB = 40000 字节）
        val imageCache = ImageCache.getImageLoader(context).memoryCache!!
        // The bitmap goes straight into the loader's memory cache, so the image row has a known
        // non-zero part.
        imageCache[MemoryCache.Key("cover")] = MemoryCache.Value(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))

        compose.onNode(hasText("我的") and isSelectable()).performClick()
        // [0] takes the first 设置 match; performScrollTo brings it on screen before the click.
        compose.onAllNodesWithText("设置")[0].performScrollTo().performClick()
        waitForText("存储管理")
        // 启动时的旧安装包清理早已结束，这时放进一个下载好的安装包
        val apk = File(UpdateManager.getUpdateDir(context), "update_2.apk").apply { writeBytes(ByteArray(5000)) }
        compose.onNodeWithText("存储管理").performClick()

        // The expected text assumes 1024-byte KB with one decimal: 352088 / 1024 ≈ 343.84, shown
        // as 343.8 KB.
        assertRow("已下载音乐", "2 首 · 343.8 KB")
        // 首页从替身加载的封面也在内存缓存里：按缓存的实际占用
        assertRow("图片缓存", MusicDownloadManager.formatFileSize(imageCache.size.toLong()))
        // The 5000-byte package gives 5000 / 1024 ≈ 4.88, shown as 4.9 KB.
        assertRow("更新安装包", "4.9 KB")

        clear("已下载音乐", "已下载音乐已清除")
        assertRow("已下载音乐", "0 首 · 0 B")
        assertEquals(0, MusicDownloadManager.getDownloadedCount())

        clear("图片缓存", "图片缓存已清除")
        assertRow("图片缓存", "0 B")
        // After clearing, both the row text and the cache's own size must be 0.
        assertEquals(0, imageCache.size)

        clear("更新安装包", "更新安装包已清除")
        assertRow("更新安装包", "0 B")
        assertTrue(!apk.exists())
    }
}
