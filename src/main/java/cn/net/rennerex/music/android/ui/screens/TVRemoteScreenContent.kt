/*
 * Finds TVs on the local network, or takes one by IP or by a six-digit connection code, and once
 * connected turns the screen into a remote for the TV's playback. Device, connection and playback
 * state all come from TVRemoteController flows collected as state; the screen itself keeps only
 * dialog flags, text inputs and the scanning and connecting flags. Discovery starts when the
 * screen opens while disconnected and stops when the screen leaves composition. DeviceList and
 * RemotePanel swap on isConnected together with a non-null currentDevice, and every panel control
 * calls a TVRemoteController method rather than changing local state.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.net.rennerex.music.android.data.remote.TVRemoteController
import cn.net.rennerex.music.android.data.remote.TVRemoteController.ConnectionMode
import cn.net.rennerex.music.android.data.remote.TVRemoteController.TVDevice
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textPrimary
import cn.net.rennerex.music.android.ui.theme.textSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 电视端播放模式：取值与显示名 */
private val playModes = listOf("LOOP" to "列表循环", "SINGLE" to "单曲循环", "SHUFFLE" to "随机播放")

/**
 * TV遥控器页面
 * 发现局域网内的电视、按IP添加、局域网直连或通过连接码云端连接，连接后遥控电视端播放
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TVRemoteScreen(onBack: () -> Unit) {
    // The context is captured for connectWithConnectionCode, which is called from a coroutine
    // where LocalContext cannot be read.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val devices by TVRemoteController.discoveredDevices.collectAsState()
    val currentDevice by TVRemoteController.currentDevice.collectAsState()
    val playState by TVRemoteController.tvPlayState.collectAsState()
    val isConnected by TVRemoteController.isConnected.collectAsState()
    val connectionMode by TVRemoteController.connectionMode.collectAsState()

    // The spinner in DeviceList follows this flag, which goes true when a scan starts and false
    // when the discovery callback fires.
    var scanning by remember { mutableStateOf(false) }
    var showAddDialog by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated var because it is passed to
    // connectWithConnectionCode.
    val showConnectionCodeDialog = remember { mutableStateOf(false) }
    var ipInput by remember { mutableStateOf("") }
    var codeInput by remember { mutableStateOf("") }
    var connecting by remember { mutableStateOf(false) }

    // Each call starts a new scan through the controller and relies on its completion callback to
    // clear scanning.
    fun discover() {
        scanning = true
        TVRemoteController.discoverDevices { scanning = false }
    }

    // 进入页面时未连接则自动扫描，离开页面时停止扫描
    LaunchedEffect(Unit) { if (!isConnected) discover() }
    // Keyed on Unit, so the dispose block runs once, when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { TVRemoteController.stopDiscovery() } }
    // 手动添加的设备没有状态推送，成为当前设备时拉取一次状态
    LaunchedEffect(currentDevice, isConnected) {
        // The effect reruns when the current device or isConnected changes. connectionMode is read
        // at that moment but is not a key.
        if (isConnected && connectionMode == ConnectionMode.NONE) TVRemoteController.refreshTVStatus()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsTVRemoteScreen.tvRemoteTitle,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsTVRemoteScreen.backIcon) },
                actions = {
                    IconButton(onClick = { showConnectionCodeDialog.value = true }, content = ComposableSingletonsTVRemoteScreen.connectionCodeIcon)
                    IconButton(onClick = { discover() }, content = ComposableSingletonsTVRemoteScreen.refreshIcon)
                    IconButton(onClick = { showAddDialog = true }, content = ComposableSingletonsTVRemoteScreen.addDeviceIcon)
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // A local copy is needed because currentDevice is a delegated property and cannot be
            // smart-cast to non-null.
            val device = currentDevice
            if (isConnected && device != null) {
                RemotePanel(device, connectionMode, playState)
            } else {
                DeviceList(devices, scanning)
            }
        }
    }

    // The confirm button stays disabled for blank input, and the IP is trimmed before it is passed
    // to addDeviceManually.
    if (showAddDialog) {
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        TVRemoteController.addDeviceManually(ipInput.trim())
                        showAddDialog = false
                    },
                    enabled = ipInput.isNotBlank(),
                    content = ComposableSingletonsTVRemoteScreen.addDeviceConfirmText
                )
            },
            dismissButton = { TextButton(onClick = { showAddDialog = false }, content = ComposableSingletonsTVRemoteScreen.addDeviceCancelText) },
            title = ComposableSingletonsTVRemoteScreen.addDeviceTitle,
            text = {
                OutlinedTextField(
                    value = ipInput,
                    onValueChange = { ipInput = it },
                    label = ComposableSingletonsTVRemoteScreen.ipAddressLabel,
                    placeholder = ComposableSingletonsTVRemoteScreen.ipAddressPlaceholder,
                    singleLine = true
                )
            }
        )
    }

    // Confirm is enabled only for exactly six digits and while no connection attempt is running,
    // so repeated taps cannot start a second attempt.
    if (showConnectionCodeDialog.value) {
        AlertDialog(
            onDismissRequest = { showConnectionCodeDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        connecting = true
                        // 在主线程恢复，结果提示（Toast）需要主线程
                        scope.launch(Dispatchers.Main) {
                            // connecting is cleared only after the suspend call returns, so the
                            // button shows "连接中..." for the whole attempt.
                            connectWithConnectionCode(codeInput, context, showConnectionCodeDialog)
                            connecting = false
                        }
                    },
                    enabled = codeInput.length == 6 && !connecting
                ) {
                    Text(if (connecting) "连接中..." else "连接")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConnectionCodeDialog.value = false }, content = ComposableSingletonsTVRemoteScreen.connectionCodeCancelText)
            },
            title = ComposableSingletonsTVRemoteScreen.connectionCodeTitle,
            text = {
                OutlinedTextField(
                    value = codeInput,
                    onValueChange = { codeInput = it.filter(Char::isDigit).take(6) },
                    label = ComposableSingletonsTVRemoteScreen.connectionCodeLabel,
                    placeholder = ComposableSingletonsTVRemoteScreen.connectionCodePlaceholder,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
        )
    }
}

/**
 * 设备列表（未连接时显示）
 */
@Composable
private fun DeviceList(devices: List<TVDevice>, scanning: Boolean) {
    // Remembered without keys, so these click lambdas keep their identity across recompositions.
    val onDeviceClick: (TVDevice) -> Unit = remember { { TVRemoteController.connectToDevice(it) } }
    val onCloudDeviceClick: (TVDevice) -> Unit = remember { { TVRemoteController.connectToDeviceCloud(it) } }
    // Rebuilt only when the devices list changes, because the item content and keys both index
    // into that list.
    val itemContent = remember(devices) { DeviceListItemContent(devices, onDeviceClick, onCloudDeviceClick) }
    // Items are keyed by IP, and LazyColumn requires unique keys, so each IP must appear at most
    // once in devices.
    val itemKey = remember(devices) { DeviceListItemKey({ it.ip }, devices) }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // The scanning hint takes priority; the "no devices" hint appears only when no scan is
        // running and the list is empty.
        if (scanning) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = primary)
                Spacer(modifier = Modifier.width(8.dp))
                Text("正在搜索局域网内的电视...", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(modifier = Modifier.height(12.dp))
        } else if (devices.isEmpty()) {
            Text("未发现设备，可刷新、添加设备或输入连接码", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        // The list is drawn even while scanning, so devices found earlier stay visible during a
        // rescan.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(
                count = devices.size,
                key = itemKey,
                contentType = DeviceListContentType(DeviceListNullContentType, devices)
            ) { index -> itemContent(this, index) }
        }
    }
}

/**
 * 设备卡片：点击局域网连接，云图标远程连接
 */
@Composable
fun DeviceCard(device: TVDevice, onClick: () -> Unit, onCloudClick: () -> Unit) {
    // The card's click starts a LAN connection; the cloud IconButton inside handles its own tap,
    // which calls onCloudClick instead.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(12.dp)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Tv, contentDescription = null, tint = primary, modifier = Modifier.size(32.dp))
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(device.name, color = textPrimary, fontWeight = FontWeight.Bold)
                Text("${device.ip}:${device.port}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = onCloudClick) {
                Icon(Icons.Default.Cloud, contentDescription = "远程连接", tint = textSecondary)
            }
        }
    }
}

/**
 * 已连接时的遥控面板：设备、正在播放、进度、播放控制、播放模式与断开连接
 */
@Composable
private fun RemotePanel(device: TVDevice, mode: ConnectionMode, state: TVRemoteController.TVPlayState?) {
    // Holds the slider value while the user drags; null means the slider follows the TV's reported
    // position.
    var seeking by remember { mutableStateOf<Float?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(device.name, color = textPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        // The badge is shown only when there is a connection mode, and cloud or LAN picks the
        // badge content.
        if (mode != ConnectionMode.NONE) {
            Surface(shape = RoundedCornerShape(12.dp), color = primary.copy(alpha = 0.1f), contentColor = primary) {
                Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (mode == ConnectionMode.CLOUD) ComposableSingletonsTVRemoteScreen.cloudModeBadge(this) else ComposableSingletonsTVRemoteScreen.lanModeBadge(this)
                }
            }
        }
        Spacer(modifier = Modifier.height(32.dp))

        // 正在播放
        val music = state?.currentMusic
        // With no state or no current music, the title falls back to "暂无播放" and the artist line is
        // empty.
        Text(music?.title ?: "暂无播放", color = textPrimary, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(music?.artist ?: "", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(16.dp))

        // 进度（毫秒），松手后跳转
        val duration = (state?.duration ?: 0L).coerceAtLeast(1L)
        // While dragging, the local seeking value overrides incoming positions, so status updates
        // do not pull the thumb back.
        val position = seeking ?: (state?.position ?: 0L).toFloat()
        // The value is clamped into the range, and the range is at least 0..1 because duration is
        // floored at 1 when unknown. The slider is disabled until a state exists.
        Slider(
            value = position.coerceIn(0f, duration.toFloat()),
            onValueChange = { seeking = it },
            onValueChangeFinished = {
                seeking?.let { TVRemoteController.seekTo(it.toInt()) }
                seeking = null
            },
            valueRange = 0f..duration.toFloat(),
            enabled = state != null
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The left label follows the drag position, while the right label shows the raw
            // duration, which is 0:00 when unknown.
            Text(formatMs(position.toLong()), color = textSecondary, style = MaterialTheme.typography.bodySmall)
            Text(formatMs(state?.duration ?: 0L), color = textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(modifier = Modifier.height(16.dp))

        // 播放控制
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            IconButton(onClick = { TVRemoteController.playPrevious() }, content = ComposableSingletonsTVRemoteScreen.previousIcon)
            FilledIconButton(
                onClick = { TVRemoteController.togglePlayPause() },
                modifier = Modifier.size(64.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = primary)
            ) {
                // Treated as paused unless a state exists and reports playing as true.
                val playing = state?.playing == true
                Icon(
                    if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (playing) "暂停" else "播放",
                    modifier = Modifier.size(36.dp)
                )
            }
            IconButton(onClick = { TVRemoteController.playNext() }, content = ComposableSingletonsTVRemoteScreen.nextIcon)
        }
        Spacer(modifier = Modifier.height(16.dp))

        // 播放模式：点击切换到下一种
        val modeIndex = playModes.indexOfFirst { it.first == state?.mode }.coerceAtLeast(0)
        // Tapping sends the next mode in the list and wraps around. For example, SINGLE at index 1
        // sends SHUFFLE, and SHUFFLE at index 2 sends LOOP because (2 + 1) % 3 = 0. An unknown or
        // missing mode counts as index 0, so the label shows LOOP and a tap sends SINGLE.
        TextButton(onClick = { TVRemoteController.setPlayMode(playModes[(modeIndex + 1) % playModes.size].first) }) {
            Text("播放模式：${playModes[modeIndex].second}", color = textSecondary)
        }
        Spacer(modifier = Modifier.height(32.dp))
        // Disconnecting goes through the controller; when isConnected turns false, the screen
        // switches back to the device list.
        OutlinedButton(onClick = { TVRemoteController.disconnect() }, content = ComposableSingletonsTVRemoteScreen.disconnectButtonContent)
    }
}

/**
 * Formats milliseconds as minutes and zero-padded seconds without an hours part. For example,
 * 185000 gives 3:05, and 3723000 gives 62:03.
 */
private fun formatMs(ms: Long): String = "%d:%02d".format(ms / 60000, ms / 1000 % 60)
