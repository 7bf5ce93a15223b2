/*
 * Exercises MusicDownloadManager against the stub server: a song download with its progress stream
 * and notifications, a repeated download, a playlist download and delete, songs that survive a
 * playlist delete because something else still needs them, and cancel followed by delete. Progress
 * and completion reach MusicDownloadNotificationService as started-service intents. The tests
 * collect those intents from the shadow application and replay them into a service built by
 * Robolectric, to check its notifications and that it stops itself. Results are read back through
 * the manager's state map, flows and file paths.
 */
package cn.net.rennerex.music.android.data.cache

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.download.MusicDownloadNotificationService
import cn.net.rennerex.music.android.data.model.Music
import cn.net.rennerex.music.android.testing.StubEnvRule
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 从替身服务器下载歌曲和歌单：进度、通知、取消、删除 */
@RunWith(RobolectricTestRunner::class)
class MusicDownloadManagerTest {
    /**
     * Built without loginAs, unlike the UI tests.
     */
    @get:Rule val env = StubEnvRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Fetches full song details from the stub and blocks until they arrive, so the tests pass real
     * Music objects to the manager.
     */
    private fun song(id: Int): Music = runBlocking { ApiService.getMusicDetail(id).getOrThrow() }

    /** 已发给下载通知服务的 Intent（按顺序） */
    private fun notificationIntents(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()
            .filter { it.component?.className == MusicDownloadNotificationService::class.java.name }

    @Test
    fun songDownloadStreamsWithProgressAndNotifies() {
        val music = song(1)
        assertTrue(runBlocking { MusicDownloadManager.downloadMusic(music) }.isSuccess)

        // When the download finishes, its state is marked downloaded at progress 100.
        val state = MusicDownloadManager.getDownloadState(1)!!
        assertTrue(state.isDownloaded)
        assertEquals(100, state.progress)
        // For a 30-second song the file would be 44 + 240000 = 240044 bytes, so a matching length
        // shows the whole stream was written.
        val file = File(MusicDownloadManager.getLocalMusicPath(1)!!)
        // 8 kHz 8 位 WAV：44 字节头 + 每秒 8000 字节
        assertEquals(44L + 8000L * music.duration, file.length())
        assertTrue(File(MusicDownloadManager.getLocalCoverPath(1)!!).exists())
        // Only this song is downloaded, so the total equals this one file's length.
        assertEquals(file.length(), MusicDownloadManager.totalDownloadSize.value)

        val intents = notificationIntents()
        val progress = intents.filter { it.action == MusicDownloadNotificationService.ACTION_UPDATE_PROGRESS }
            .map { it.getIntExtra(MusicDownloadNotificationService.EXTRA_PROGRESS, -1) }
        assertEquals(0, progress.first())
        assertEquals(100, progress.last())
        // More than ten steps in non-decreasing order shows progress was reported during
        // streaming, not only at the start and end.
        assertTrue(progress.size > 10 && progress == progress.sorted())
        assertEquals(MusicDownloadNotificationService.ACTION_DOWNLOAD_COMPLETE, intents.last().action)

        // 把这些 Intent 交给通知服务：进度通知前台显示，完成后留下完成通知并停止服务
        val controller = Robolectric.buildService(MusicDownloadNotificationService::class.java).create()
        // The intents are replayed in order with increasing start ids, as the system would deliver
        // them.
        intents.forEachIndexed { i, intent -> controller.withIntent(intent).startCommand(0, i + 1) }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // After the completion intent the service stops itself, and the completion notification
        // stays under its own id.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals("下载完成", shadowOf(nm).getNotification(MusicDownloadNotificationService.NOTIFICATION_ID_COMPLETE)
            .extras.getString("android.title"))

        // 已下载的歌再下载不会再请求
        assertTrue(runBlocking { MusicDownloadManager.downloadMusic(music) }.isSuccess)
        // The queue was drained above, so no new intent means the second call sent no notification
        // at all.
        assertTrue(notificationIntents().isEmpty())
    }

    @Test
    fun completionWithoutActiveDownloadDoesNotFail() {
        val intent = Intent(app, MusicDownloadNotificationService::class.java)
            .setAction(MusicDownloadNotificationService.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(MusicDownloadNotificationService.EXTRA_MUSIC_TITLE, "没有进度的歌")
        // The service receives only a completion intent, with no progress intent before it.
        val controller = Robolectric.buildService(MusicDownloadNotificationService::class.java, intent).create().startCommand(0, 1)
        // 经 startForegroundService 启动的服务停止前必须进入过前台
        assertEquals(MusicDownloadNotificationService.NOTIFICATION_ID_PROGRESS, shadowOf(controller.get()).lastForegroundNotificationId)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun playlistDownloadReportsProgressAndDeletes() {
        val playlist = runBlocking { ApiService.getPlaylistDetail(1).getOrThrow() }
        val songs = playlist.musicList!!
        val steps = mutableListOf<Pair<Int, Int>>()
        runBlocking {
            MusicDownloadManager.downloadPlaylist(playlist.id, songs, playlist.name, playlist.cover) { done, total -> steps += done to total }
        }
        // One callback per finished song, from (1, n) through (n, n), in order.
        assertEquals(songs.indices.map { it + 1 to songs.size }, steps)
        assertTrue(MusicDownloadManager.isPlaylistDownloaded(playlist.id))
        val local = MusicDownloadManager.getPlaylistMusicObjects(playlist.id)
        assertEquals(songs.map { it.id }.toSet(), local.map { it.id }.toSet())
        // The local copies point url at files that exist on disk, which ApiService.isLocalFile
        // recognises.
        assertTrue(local.all { ApiService.isLocalFile(it.url) && File(it.url).exists() })

        runBlocking { MusicDownloadManager.deleteDownloadedPlaylist(playlist.id) }
        assertFalse(MusicDownloadManager.isPlaylistDownloaded(playlist.id))
        // Count and size drop to zero because this playlist was the only download.
        assertEquals(0, MusicDownloadManager.getDownloadedCount())
        assertEquals(0L, MusicDownloadManager.getTotalSize())
        // Uses the local objects captured before the delete to check that every file is gone.
        assertTrue(local.none { File(it.url).exists() })
    }

    @Test
    fun deletingPlaylistKeepsSongsStillNeeded() {
        // 歌 9 单独下载过，歌 2 也在已下载的歌单 3 里；删除歌单 1 只删歌 1 和 3
        runBlocking {
            MusicDownloadManager.downloadMusic(song(9)).getOrThrow()
            MusicDownloadManager.downloadPlaylist(3, listOf(song(2)), "夏日民谣", "")
            MusicDownloadManager.downloadPlaylist(1, listOf(1, 2, 3, 9).map(::song), "清晨散步", "")
            MusicDownloadManager.deleteDownloadedPlaylist(1)
        }
        // Song 2 survives through playlist 3 and song 9 through its own download; songs 1 and 3
        // were needed only by playlist 1.
        assertEquals(listOf(2, 9), MusicDownloadManager.downloadedMusicList.value.map { it.musicId }.sorted())
        assertTrue(MusicDownloadManager.downloadedMusicList.value.all { File(it.localMusicPath).exists() })
    }

    @Test
    fun cancelStopsTransferAndDeleteRemovesSong() {
        val music = song(2)
        // 在下载线程上看到第一个进度时取消
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        watcher.launch {
            MusicDownloadManager.downloadStates.collect { states ->
                val state = states[2]
                // Progress strictly between 0 and 100 means bytes are flowing but the song is not
                // yet complete.
                if (state != null && state.isDownloading && state.progress in 1..99) MusicDownloadManager.cancelDownload(2)
            }
        }
        val result = runBlocking { MusicDownloadManager.downloadMusic(music) }
        watcher.cancel()
        // A cancelled download ends as a failed result, yet no failure notification is sent.
        assertTrue(result.isFailure)
        val intents = notificationIntents()
        assertTrue(intents.none { it.action == MusicDownloadNotificationService.ACTION_DOWNLOAD_FAILED })
        // 取消后进度通知不再挂着，服务停止
        val controller = Robolectric.buildService(MusicDownloadNotificationService::class.java).create()
        intents.forEachIndexed { i, intent -> controller.withIntent(intent).startCommand(0, i + 1) }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // The state is reset to a default DownloadState that holds only the song id, rather than
        // removed.
        assertEquals(MusicDownloadManager.DownloadState(musicId = 2), MusicDownloadManager.getDownloadState(2))
        assertFalse(MusicDownloadManager.isMusicDownloaded(2))
        val musicDir = File(app.getExternalFilesDir(null), "downloads/music")
        // No partial file whose name starts with the song id and an underscore is left behind.
        assertTrue(musicDir.listFiles().orEmpty().none { it.name.startsWith("2_") })

        // 取消后可重新下载，删除后文件和状态都不在
        assertTrue(runBlocking { MusicDownloadManager.downloadMusic(music) }.isSuccess)
        val path = MusicDownloadManager.getLocalMusicPath(2)!!
        runBlocking { MusicDownloadManager.deleteDownloadedMusic(2) }
        assertFalse(File(path).exists())
        // Deleting removes the state entry altogether, unlike cancelling.
        assertNull(MusicDownloadManager.getDownloadState(2))
        assertFalse(MusicDownloadManager.isMusicDownloaded(2))
    }
}
