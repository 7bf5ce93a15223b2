/*
 * Starts the app: onCreate initialises the shared managers, the player and the notification
 * socket, then hosts the Compose navigation with an update dialog drawn on top. Deep-link intents
 * from onCreate and onNewIntent are parsed by scheme and host and handed to DeepLinkHandler or
 * QRCodeDeepLinkHandler, whose state the Compose layer reads later. Update checks run on creation
 * and on every resume but are throttled by lastCheckTime. Their result lands in two Compose state
 * fields that decide whether UpdateDialog is drawn. The activity also acts as Coil's
 * ImageLoaderFactory, delegating to ImageCache.
 */
package cn.net.rennerex.music.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.cache.ImageCache
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.data.preferences.SessionManager
import cn.net.rennerex.music.android.data.preferences.SettingsManager
import cn.net.rennerex.music.android.data.remote.NotificationWebSocketClient
import cn.net.rennerex.music.android.data.update.UpdateManager
import cn.net.rennerex.music.android.player.MusicPlayer
import cn.net.rennerex.music.android.ui.components.UpdateDialog
import cn.net.rennerex.music.android.ui.navigation.MainNavigation
import cn.net.rennerex.music.android.ui.theme.YunnengmusicTheme
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 主Activity
 * 应用入口
 */
class MainActivity : ComponentActivity(), ImageLoaderFactory {
    private val TAG = "MainActivity"
    
    // 权限请求管理器
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        // 权限请求结果不做处理
    }
    
    // APP更新相关
    private var showUpdateDialog by mutableStateOf(false)
    /**
     * Both fields are Compose state, so writing them recomposes the setContent block; the dialog
     * needs the flag to be true and this to be non-null.
     */
    private var updateInfo by mutableStateOf<UpdateManager.UpdateInfo?>(null)

    /**
     * Starting at 0 means the first check in an activity instance always passes the gate, and a
     * recreated activity starts at 0 again.
     */
    private var lastCheckTime by mutableLongStateOf(0L)
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private val CHECK_INTERVAL = 30 * 60 * 1000L // 30分钟检查一次
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // 初始化管理器
        SettingsManager.init(this)
        SessionManager.init(this)
        // Coil 只从 Application 取 ImageLoaderFactory，这里显式交给它
        Coil.setImageLoader(this)
        
        // 设置会话过期回调
        ApiService.setOnSessionExpired {
            // 会话过期时清除本地会话
            SessionManager.logout()
            // Runs whenever ApiService reports an expired session: the local session is logged out
            // first, then the expiry is signalled.
            SessionManager.triggerSessionExpired()
        }
        
        MusicDownloadManager.init(this)
        
        // 初始化播放器
        MusicPlayer.getInstance().initialize(this)
        
        // 请求通知权限
        requestNotificationPermission()
        
        // 清理旧的更新文件
        UpdateManager.cleanupOldUpdates(this)
        
        // 连接WebSocket通知服务
        NotificationWebSocketClient.connect()
        
        // 监听生命周期，应用销毁时断开WebSocket
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                // Pairs with the connect call in onCreate, so each activity instance disconnects
                // the socket it opened when it is destroyed.
                NotificationWebSocketClient.disconnect()
            }
        })
        
        setContent {
            YunnengmusicTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // 应用导航
                    MainNavigation()
                    
                    // 更新对话框
                    if (showUpdateDialog) {
                        // All three callbacks only hide the dialog and leave updateInfo set, so
                        // flipping the flag back would show the same info again.
                        updateInfo?.let { info ->
                            UpdateDialog(
                                updateInfo = info,
                                onDownload = { showUpdateDialog = false },
                                onDismiss = { showUpdateDialog = false },
                                onIgnore = { showUpdateDialog = false }
                            )
                        }
                    }
                }
            }
        }

        // The onResume that follows creation calls checkForUpdates again; for example, if this
        // call sets lastCheckTime = t, a resume at t + 50 ms sees 50 < 1,800,000 and returns
        // without checking.
        checkForUpdates()
        
        // 处理 Deep Link
        handleDeepLink(intent)
    }
    
    override fun onNewIntent(intent: Intent) {
        // The new intent is passed in directly, because super.onNewIntent does not replace the
        // activity's own intent.
        super.onNewIntent(intent)
        // 处理新的 Deep Link（当 activity 已经运行时）
        handleDeepLink(intent)
    }
    
    /**
     * 处理 Deep Link
     */
    private fun handleDeepLink(intent: Intent?) {
        // A plain launch carries no data URI, so nothing is handled.
        val uri = intent?.data ?: return
        
        // 处理分享链接格式：yunnengmusic://music/123 或 yunnengmusic://playlist/123
        // 处理扫码登录链接：yunnengmusic://login/code
        if (uri.scheme == "yunnengmusic") {
            // Any other scheme or host, and any non-numeric id, is ignored without logging.
            when (uri.host) {
                "music" -> {
                    // 音乐分享链接
                    val musicId = uri.lastPathSegment?.toIntOrNull()
                    if (musicId != null) {
                        // 将 Deep Link 传递给 Compose 层
                        DeepLinkHandler.setPendingDeepLink(DeepLinkData("music", musicId))
                        Log.d(TAG, "收到音乐分享Deep Link: musicId=$musicId")
                    }
                }
                "playlist" -> {
                    // 歌单分享链接
                    val playlistId = uri.lastPathSegment?.toIntOrNull()
                    if (playlistId != null) {
                        // 将 Deep Link 传递给 Compose 层
                        DeepLinkHandler.setPendingDeepLink(DeepLinkData("playlist", playlistId))
                        Log.d(TAG, "收到歌单分享Deep Link: playlistId=$playlistId")
                    }
                }
                "login" -> {
                    // 扫码登录链接：yunnengmusic://login/{code}
                    val loginCode = uri.lastPathSegment
                    // The code is taken as a raw string with no numeric parsing; any non-empty
                    // last segment is accepted.
                    if (!loginCode.isNullOrEmpty()) {
                        QRCodeDeepLinkHandler.setPendingCode(loginCode)
                        // Only the arrival is logged, not the code.
                        Log.d(TAG, "收到扫码登录Deep Link")
                    }
                }
            }
        }
    }
    
    override fun onResume() {
        super.onResume()
        // 每次应用回到前台时检查更新
        checkForUpdates()
    }
    
    /**
     * 检查APP更新
     */
    private fun checkForUpdates() {
        val now = System.currentTimeMillis()
        // lastCheckTime is updated before the network result arrives, so a failed check also waits
        // the full interval before the next attempt.
        if (now - lastCheckTime < CHECK_INTERVAL) {
            Log.d(TAG, "检查间隔未到，跳过更新检测")
            return
        }
        
        lastCheckTime = now
        
        // longVersionCode.toInt() keeps the low 32 bits, the plain versionCode, which is what
        // info.versionCode is compared against below.
        val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)).longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
        }
        
        Log.d(TAG, "开始检测APP更新，当前版本: $currentVersionCode")
        
        // Runs on the main thread, so updateInfo and showUpdateDialog are written there; the
        // activity's lifecycleScope cancels the check when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            // The call returns a Kotlin Result, so exactly one of onSuccess or onFailure runs.
            UpdateManager.checkForUpdate(this@MainActivity)
                .onSuccess { info ->
                    Log.d(TAG, "检测到新版本: ${info.versionName}, 版本码: ${info.versionCode}")
                    // Success alone doesn't show the dialog; the returned version code must exceed
                    // the installed one and must not be the version the user chose to ignore.
                    if (info.versionCode > currentVersionCode && info.versionCode != SettingsManager.getIgnoredVersion()) {
                        updateInfo = info
                        showUpdateDialog = true
                    }
                }
                .onFailure { error ->
                    if (error is UpdateManager.NoUpdateException) {
                        // NoUpdateException is the normal up-to-date outcome, so it is logged at
                        // debug level instead of as an error.
                        Log.d(TAG, "已是最新版本")
                    } else {
                        Log.e(TAG, "检查更新失败", error)
                    }
                }
        }
    }
    
    /**
     * 为Coil提供自定义的ImageLoader以支持缓存
     */
    override fun newImageLoader(): ImageLoader {
        // Coil calls this to build its loader after Coil.setImageLoader(this) in onCreate.
        return ImageCache.getImageLoader(this)
    }
    
    /**
     * 请求通知权限
     */
    private fun requestNotificationPermission() {
        // Below API 33 nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            when {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED -> {
                    // 权限已授予，不需要做任何事
                }

                // Both branches launch the same request, and the launcher's callback ignores the
                // result, so a denial changes nothing here.
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) -> {
                    // 用户之前拒绝过，仍直接请求
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }

                else -> {
                    // 直接请求权限
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
        // Android 13以下版本不需要动态申请通知权限
    }
}
