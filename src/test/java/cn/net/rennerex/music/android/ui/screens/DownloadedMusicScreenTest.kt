/*
 * A single UI test walks the download manager screen from start to finish. Two songs and a
 * playlist are downloaded from the stub through MusicDownloadManager before the screen opens. The
 * test then checks the listed sizes, cancels a download held at its first progress report, deletes
 * one song, starts playback from the list and clears everything. Assertions read both the screen
 * and the manager's own state. Sizes follow from the stub's 8 kHz 8-bit WAV files: 44 bytes + 8000
 * bytes per second.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.net.rennerex.music.android.MainActivity
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.testing.StubEnvRule
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** 下载管理页：下载的歌曲与歌单、大小、播放、删除、取消进行中的下载、清空全部 */
@RunWith(AndroidJUnit4::class)
class DownloadedMusicScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StubEnvRule()).around(compose)

    /**
     * Every wait polls for up to 10 s and fails the test on timeout.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { condition() }
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = waitFor { shows(text) }
    private fun song(id: Int) = runBlocking { ApiService.getMusicDetail(id).getOrThrow() }

    @Test
    fun downloadsAreListedPlayedDeletedCancelledAndCleared() {
        // 两首歌（播放页的下载按钮走 startDownload → downloadMusic）和一个歌单（歌单页走 downloadPlaylist）
        runBlocking {
            MusicDownloadManager.downloadMusic(song(7)).getOrThrow()
            MusicDownloadManager.downloadMusic(song(9)).getOrThrow()
            val rock = ApiService.getPlaylistDetail(2).getOrThrow()
            // !! relies on the stub's playlist 2 coming with its song list.
            MusicDownloadManager.downloadPlaylist(rock.id, rock.musicList!!, rock.name, rock.cover)
        }

        // Requiring a selectable node picks the navigation tab rather than other text reading the
        // same.
        compose.onNode(hasText("我的") and isSelectable()).performClick()
        compose.onNodeWithText("下载管理").performScrollTo().performClick()
        // 8 kHz 8 位 WAV：44 字节头 + 每秒 8000 字节；夏夜 32 秒，五首共 1008220 字节
        waitForText("夏夜")
        // 32 s gives 44 + 256000 = 256044 bytes, and 256044 / 1024 ≈ 250.04, shown as 250.0 KB.
        compose.onNodeWithText("夏栀 · 250.0 KB").assertExists()
        // 1008220 / 1024 ≈ 984.59, shown as 984.6 KB; the five files hold (1008220 − 5 × 44) /
        // 8000 = 126 s of audio.
        compose.onNodeWithText("共 5 首 · 984.6 KB").assertExists()
        compose.onNodeWithText("南方来信").assertExists()

        compose.onNodeWithText("歌单").performClick()
        waitForText("摇滚现场")
        // 593.9 KB matches three files totalling 76 s: 132 + 608000 = 608132 bytes ≈ 593.88 KB.
        compose.onNodeWithText("3 首歌曲 · 593.9 KB").assertExists()
        compose.onNodeWithText("歌曲列表").performClick()
        waitForText("星河")

        // 进行中的下载：在下载线程报出第一个进度时让它停住，取消后再放行
        val hold = CountDownLatch(1)
        // Unconfined runs the collector inline on whichever thread emits the state, so awaiting
        // the latch there blocks the download thread itself.
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        var held = false
        watcher.launch {
            MusicDownloadManager.downloadStates.collect { states ->
                val state = states[1]
                // Song 1 is held only once, at its first progress strictly between 0 and 100; held
                // stops later emissions from blocking again.
                if (!held && state != null && state.isDownloading && state.progress in 1..99) {
                    held = true
                    // The timeout keeps the download thread from waiting forever if the test fails
                    // before releasing it.
                    hold.await(10, TimeUnit.SECONDS)
                }
            }
        }
        try {
            MusicDownloadManager.startDownload(song(1))
            waitForText("晨光")
            compose.onNodeWithContentDescription("取消下载").performClick()
            // 停住的下载线程还没通知完进度，放行后界面才收到取消
            hold.countDown()
            waitFor { !shows("晨光") }
        } finally {
            hold.countDown()
            watcher.cancel()
        }
        // A cancelled download goes back to a default state for song 1 and leaves no downloaded
        // record.
        waitFor { MusicDownloadManager.getDownloadState(1) == MusicDownloadManager.DownloadState(musicId = 1) }
        assertFalse(MusicDownloadManager.isMusicDownloaded(1))

        // 删除一首：确认框后文件和记录都不在
        val path = MusicDownloadManager.getLocalMusicPath(7)!!
        // Limited to the delete icon whose parent row shows the song's title, so the other rows'
        // delete icons are not matched.
        compose.onNode(hasContentDescription("删除") and hasParent(hasText("夏夜"))).performClick()
        waitForText("确定要删除《夏夜》的下载吗？")
        // The icon is matched by content description, so the node with the text is the dialog's
        // confirm button.
        compose.onNodeWithText("删除").performClick()
        waitFor { !shows("夏夜") }
        assertFalse(File(path).exists())
        // 1008220 − 256044 = 752176 bytes, and 752176 / 1024 ≈ 734.55, shown as 734.5 KB.
        compose.onNodeWithText("共 4 首 · 734.5 KB").assertExists()

        // 点歌：以全部已下载的歌（本地文件）为播放队列，从这首开始，打开播放页
        compose.onNodeWithText("星河").performClick()
        waitFor { MusicPlayer.getInstance().playerState.value.currentMusic?.id == 9 }
        val state = MusicPlayer.getInstance().playerState.value
        // The queue holds only the downloaded songs, with the tapped song 9 first, followed by 4,
        // 5 and 6.
        assertEquals(listOf(9, 4, 5, 6), state.playlist.map { it.id })
        // Every queue URL is a local file path that exists on disk.
        assertTrue(state.playlist.all { File(it.url).exists() })
        // Back from the player page to the download list.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

        // 清空全部
        waitForText("清空")
        compose.onNodeWithText("清空").performClick()
        waitForText("清空全部下载")
        compose.onNodeWithText("清空全部").performClick()
        waitForText("暂无下载的歌曲")
        // Clearing empties both the song records and the playlist list, and the playlist tab shows
        // its own empty message.
        assertEquals(0, MusicDownloadManager.getDownloadedCount())
        assertTrue(MusicDownloadManager.downloadedPlaylists.value.isEmpty())
        compose.onNodeWithText("歌单").performClick()
        waitForText("暂无下载的歌单")
    }
}
