/*
 * Measures how much storage the app and the device use, and lets the user clear four kinds of
 * stored data after a confirmation. refreshStorageInfo runs the file walks and the StatFs query on
 * the IO dispatcher, then writes the results into MutableState holders that
 * StorageManagementScreen owns and reads to draw the pie chart and rows. Each clear row stores a
 * title and a suspend action in pendingClear; confirming the dialog sets isClearing and launches
 * that action on the screen's main-dispatcher scope. The same list of holders is passed
 * positionally to refreshStorageInfo and every clear action, and the parameter order differs
 * between callees.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context
import android.os.Environment
import android.os.StatFs
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.data.cache.ImageCache
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.data.update.UpdateManager
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.secondary
import cn.net.rennerex.music.android.ui.theme.textLight
import cn.net.rennerex.music.android.ui.theme.textPrimary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** 目录下所有文件的大小之和 */
private fun dirSize(dir: File?): Long =
    dir?.walkBottomUp()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

/**
 * 重新统计各项占用空间：应用（安装包 + 数据目录 + 外部文件目录）、数据目录、更新安装包、
 * 手机存储、已下载音乐和图片缓存
 */
fun refreshStorageInfo(
    scope: CoroutineScope,
    context: Context,
    isLoading: MutableState<Boolean>,
    appTotalSize: MutableState<Long>,
    dataSize: MutableState<Long>,
    updateSize: MutableState<Long>,
    internalTotal: MutableState<Long>,
    internalUsed: MutableState<Long>,
    internalAvailable: MutableState<Long>,
    downloadSize: MutableState<Long>,
    downloadedCount: MutableState<Int>,
    imageCacheSize: MutableState<Long>
) {
    // Set before launching so the top-bar spinner shows at once, not only after the coroutine
    // starts.
    isLoading.value = true
    scope.launch {
        // The size and StatFs results are bundled into one StorageInfo, so all six related holders
        // are updated together after the IO work finishes.
        val info = withContext(Dispatchers.IO) {
            // walkBottomUp visits every nested file. A null or missing directory yields 0, so each
            // figure below falls back to zero rather than failing.
            val data = dirSize(context.dataDir)
            // A null sourceDir becomes File(""), whose length() is 0, so the installed-package
            // size then counts as nothing.
            val apk = File(context.applicationInfo.sourceDir ?: "").length()
            // StatFs can throw for a bad path; runCatching turns that into null, and total and
            // available then fall back to 0.
            val stat = runCatching { StatFs(Environment.getDataDirectory().path) }.getOrNull()
            val total = stat?.totalBytes ?: 0L
            val available = stat?.availableBytes ?: 0L
            // appTotalSize adds the package, the data dir and the external files dir, so dataSize
            // is always included in it. For example, a 40 MB package, 100 MB of data and 60 MB of
            // external files give 200 MB.
            StorageInfo(
                appTotalSize = apk + data + dirSize(context.getExternalFilesDir(null)),
                dataSize = data,
                updateSize = dirSize(UpdateManager.getUpdateDir(context)),
                internalTotal = total,
                internalUsed = total - available,
                internalAvailable = available
            )
        }
        // These writes run on the scope's dispatcher after withContext returns; the screen passes
        // a Main scope.
        appTotalSize.value = info.appTotalSize
        dataSize.value = info.dataSize
        updateSize.value = info.updateSize
        internalTotal.value = info.internalTotal
        internalUsed.value = info.internalUsed
        internalAvailable.value = info.internalAvailable
        // The download totals are read here, after the IO block, on the same dispatcher as the
        // state writes.
        downloadSize.value = MusicDownloadManager.getTotalSize()
        downloadedCount.value = MusicDownloadManager.getDownloadedCount()
        // The figure is the image loader's memory cache size; with no memory cache configured it
        // shows 0.
        imageCacheSize.value = ImageCache.getImageLoader(context).memoryCache?.size?.toLong() ?: 0L
        isLoading.value = false
    }
}

/**
 * 删除更新目录里的安装包
 */
suspend fun clearUpdateFiles(context: Context) = withContext(Dispatchers.IO) {
    // Only the entries inside the update directory are deleted; the directory itself stays.
    // listFiles returns null when the directory is missing or unreadable, and then nothing
    // happens.
    UpdateManager.getUpdateDir(context).listFiles()?.forEach { it.deleteRecursively() }
}

/**
 * 清除应用数据：内部与外部缓存目录里的文件（登录状态、设置和已下载音乐保留）
 */
suspend fun clearAppData(context: Context) = withContext(Dispatchers.IO) {
    // listOfNotNull skips externalCacheDir when it is null, for example when external storage is
    // unavailable. Only the contents of each cache directory are removed, not the directories.
    listOfNotNull(context.cacheDir, context.externalCacheDir).forEach { dir ->
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }
}

/**
 * 存储管理页面
 * 各项占用空间、手机存储饼图，以及图片缓存、已下载音乐、更新安装包、应用数据四项清理
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StorageManagementScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // 清理和统计在 IO 线程做完后，回到主线程更新各项大小和提示
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val snackbarHostState = remember { SnackbarHostState() }
    val isLoading = remember { mutableStateOf(true) }
    val isClearing = remember { mutableStateOf(false) }
    val appTotalSize = remember { mutableStateOf(0L) }
    val dataSize = remember { mutableStateOf(0L) }
    val updateSize = remember { mutableStateOf(0L) }
    val internalTotal = remember { mutableStateOf(0L) }
    val internalUsed = remember { mutableStateOf(0L) }
    val internalAvailable = remember { mutableStateOf(0L) }
    val downloadSize = remember { mutableStateOf(0L) }
    val downloadedCount = remember { mutableStateOf(0) }
    val imageCacheSize = remember { mutableStateOf(0L) }
    // 待确认的清理项（标题 to 操作）
    val pendingClear = remember { mutableStateOf<Pair<String, suspend () -> Unit>?>(null) }

    // Keyed on Unit, so the first measurement runs once when the screen enters composition; later
    // refreshes must be triggered explicitly.
    LaunchedEffect(Unit) {
        refreshStorageInfo(scope, context, isLoading, appTotalSize, dataSize, updateSize, internalTotal, internalUsed, internalAvailable, downloadSize, downloadedCount, imageCacheSize)
    }

    // Each clear action is a suspend lambda that is stored in pendingClear and runs only after the
    // user confirms the dialog.
    val clearImageCache: suspend () -> Unit = {
        clearImageCacheAction(snackbarHostState, isClearing, scope, context, isLoading, appTotalSize, dataSize, updateSize, internalTotal, internalUsed, internalAvailable, downloadSize, downloadedCount, imageCacheSize)
    }
    val clearDownloads: suspend () -> Unit = {
        clearDownloadsAction(snackbarHostState, isClearing, scope, context, isLoading, appTotalSize, dataSize, updateSize, internalTotal, internalUsed, internalAvailable, downloadSize, downloadedCount, imageCacheSize)
    }
    val clearUpdates: suspend () -> Unit = {
        clearUpdateFilesAction(context, snackbarHostState, isClearing, scope, isLoading, appTotalSize, dataSize, updateSize, internalTotal, internalUsed, internalAvailable, downloadSize, downloadedCount, imageCacheSize)
    }
    val clearData: suspend () -> Unit = {
        clearAppDataAction(context, snackbarHostState, isClearing, scope, isLoading, appTotalSize, dataSize, updateSize, internalTotal, internalUsed, internalAvailable, downloadSize, downloadedCount, imageCacheSize)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("存储管理") },
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsStorageManagementScreen.backIcon)
                },
                actions = {
                    if (isLoading.value || isClearing.value) {
                        // The spinner covers both loading and clearing, so it stays visible until
                        // both flags are false.
                        CircularProgressIndicator(modifier = Modifier.size(20.dp).padding(end = 4.dp), strokeWidth = 2.dp, color = primary)
                        Spacer(modifier = Modifier.width(12.dp))
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            item {
                // The three segments are meant to add up to the phone's total: app, other used
                // space and free space.
                StoragePieChart(
                    listOf(
                        PieChartSegment("本应用", appTotalSize.value, primary),
                        PieChartSegment("其他", (internalUsed.value - appTotalSize.value).coerceAtLeast(0L), secondary),
                        PieChartSegment("可用", internalAvailable.value, textLight)
                    )
                )
            }
            // formatFileSize turns the raw byte count into display text; all sizes on this screen
            // go through it.
            item { StorageRow("应用总占用", MusicDownloadManager.formatFileSize(appTotalSize.value)) }
            item {
                StorageRow(
                    "手机存储",
                    "已用 ${MusicDownloadManager.formatFileSize(internalUsed.value)} / 共 ${MusicDownloadManager.formatFileSize(internalTotal.value)}，" +
                        "可用 ${MusicDownloadManager.formatFileSize(internalAvailable.value)}"
                )
            }
            item { HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp)) }
            item {
                // The row shows both the song count and the byte total; tapping its clear button
                // only arms the confirm dialog.
                StorageRow("已下载音乐", "${downloadedCount.value} 首 · ${MusicDownloadManager.formatFileSize(downloadSize.value)}") {
                    pendingClear.value = "清理已下载音乐" to clearDownloads
                }
            }
            item {
                StorageRow("图片缓存", MusicDownloadManager.formatFileSize(imageCacheSize.value)) {
                    pendingClear.value = "清理图片缓存" to clearImageCache
                }
            }
            item {
                StorageRow("更新安装包", MusicDownloadManager.formatFileSize(updateSize.value)) {
                    pendingClear.value = "清理更新安装包" to clearUpdates
                }
            }
            item {
                StorageRow("应用数据", MusicDownloadManager.formatFileSize(dataSize.value)) {
                    pendingClear.value = "清理应用数据" to clearData
                }
            }
            item(content = ComposableSingletonsStorageManagementScreen.bottomSpacer)
        }
    }

    // The Pair is destructured into the dialog title and the action; a null pendingClear means no
    // dialog.
    pendingClear.value?.let { (title, action) ->
        AlertDialog(
            onDismissRequest = { pendingClear.value = null },
            icon = ComposableSingletonsStorageManagementScreen.clearDialogIcon,
            title = { Text(title) },
            text = { Text("确定要${title}吗？此操作不可恢复。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingClear.value = null
                        isClearing.value = true
                        scope.launch { action() }
                    },
                    content = ComposableSingletonsStorageManagementScreen.clearConfirmText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingClear.value = null },
                    content = ComposableSingletonsStorageManagementScreen.clearCancelText
                )
            }
        )
    }
}

/**
 * 一行存储项：名称、大小，可清理时右侧是"清理"按钮（整行作为一个无障碍节点读出）
 */
@Composable
private fun StorageRow(title: String, value: String, onClear: (() -> Unit)? = null) {
    // mergeDescendants makes the title, value and button one accessibility node. The semantics
    // modifier sits before the padding, so the node covers the padded area.
    Row(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = textPrimary, fontSize = 15.sp)
            Text(text = value, color = textSecondary, fontSize = 13.sp)
        }
        // Rows built without onClear, such as the totals, get no button and show text only.
        if (onClear != null) {
            TextButton(onClick = onClear, content = ComposableSingletonsStorageManagementScreen.cleanUpButtonText)
        }
    }
}

/**
 * 手机存储饼图和图例；各段按占比画扇形，总量为 0 时只显示图例
 */
@Composable
private fun StoragePieChart(segments: List<PieChartSegment>) {
    // The total is the sum of the three segments, not the StatFs total, so the slices always fill
    // exactly 360°.
    val total = segments.sumOf { it.value }
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // Angles start at -90°, which is 12 o'clock, and each slice continues clockwise where the
        // previous one ended. For example, 10, 50 and 40 out of 100 give sweeps of 36°, 180° and
        // 144°.
        Canvas(modifier = Modifier.size(120.dp)) {
            var startAngle = -90f
            // With a zero total, nothing is drawn, which avoids dividing by zero; this is the
            // state before the first measurement arrives.
            if (total > 0) {
                segments.forEach { segment ->
                    val sweep = 360f * segment.value / total
                    drawArc(color = segment.color, startAngle = startAngle, sweepAngle = sweep, useCenter = true)
                    startAngle += sweep
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The legend lists every segment, including zero-sized ones, with its size as text.
            segments.forEach { segment ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(segment.color))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = "${segment.label} ${MusicDownloadManager.formatFileSize(segment.value)}", fontSize = 13.sp, color = textSecondary)
                }
            }
        }
    }
}
