/*
 * Keeps one process-wide controller that finds TV endpoints on the local subnet by probing an HTTP
 * health path, then connects to one of them over a local WebSocket or through a cloud WebSocket
 * and sends playback commands. The selected device, connection flag, connection mode, play state
 * and discovered devices live in StateFlows for observers, and each connect method calls
 * disconnect first so earlier clients are closed and state is reset. Commands pass through
 * sendCommand, which forwards them to the cloud client in CLOUD mode and otherwise POSTs to the
 * device's HTTP port, then polls /status to refresh the play state. Network work runs on the IO
 * scope or on plain threads.
 */
package cn.net.rennerex.music.android.data.remote

import android.util.Log
import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.Music
import com.google.gson.Gson
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * TV控制器 - 通过局域网HTTP或云端远程遥控电视端播放
 */
object TVRemoteController {
    private const val TAG = "TVRemoteController"
    /** TV端HTTP端口（设置项） */
    @Volatile var httpPort = 8888
    /**
     * Milliseconds, applied separately to connect and read in every probe and command, so one
     * unreachable address can wait on each before failing.
     */
    private const val CONNECT_TIMEOUT = 5000
    /**
     * Read only when connectLocalWebSocket builds its URL, so a change affects later connections
     * only.
     */
    @Volatile var wsPort = 8889  // WebSocket端口（设置项）
    /**
     * Default for connectToDeviceCloud's parameter and the URL that connectViaConnectionCode
     * always uses.
     */
    @Volatile var cloudWsUrl = "wss://tv-remote.example/ws/remote"  // 云端WebSocket地址（设置项）
    /** 扫描网段（设置项），如 "127.0.0"；为 null 时取本机局域网网段 */
    @Volatile var scanSubnet: String? = null
    
    // 连接方式枚举
    enum class ConnectionMode {
        NONE,           // 未连接
        LAN_LOCAL,      // 局域网本地WebSocket
        CLOUD           // 云端WebSocket
    }
    
    /**
     * Devices made from a connection code have an empty ip and port 0; cloud connections use
     * deviceId, falling back to ip when it is null.
     */
    data class TVDevice(
        val ip: String,
        val port: Int,
        val name: String,
        val isOnline: Boolean,
        val deviceId: String? = null  // 云端连接时的设备ID
    )
    
    /**
     * Filled by Gson from /status JSON or handed over whole by the WebSocket clients; since every
     * parameter has a default, fields missing from the JSON keep these defaults.
     */
    data class TVPlayState(
        val playing: Boolean = false,
        val buffering: Boolean = false,
        val position: Long = 0,
        val duration: Long = 0,
        val mode: String = "LOOP",
        val currentMusic: Music? = null,
        val playlistSize: Int = 0,
        val currentIndex: Int = 0
    )
    
    /**
     * SupervisorJob keeps one failing probe or callback from cancelling sibling coroutines such as
     * a running scan.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Kept so a new scan or stopDiscovery can cancel the previous one.
     */
    private var discoveryJob: Job? = null
    
    // WebSocket连接 status
    private var localWsClient: LocalWebSocketClient? = null
    /**
     * Both clients are nulled by disconnect, which every connect method calls first.
     */
    private var cloudWsClient: CloudWebSocketClient? = null
    
    /**
     * Each update assigns a new list so collectors see a distinct value.
     */
    private val _discoveredDevices = MutableStateFlow<List<TVDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<TVDevice>> = _discoveredDevices.asStateFlow()
    
    private val _currentDevice = MutableStateFlow<TVDevice?>(null)
    val currentDevice: StateFlow<TVDevice?> = _currentDevice.asStateFlow()
    
    /**
     * Null means no known state: cleared by disconnect, set by WebSocket callbacks, /status polls
     * and the optimistic toggle.
     */
    private val _tvPlayState = MutableStateFlow<TVPlayState?>(null)
    val tvPlayState: StateFlow<TVPlayState?> = _tvPlayState.asStateFlow()
    
    /**
     * In LAN mode this turns true right away on connect; in cloud mode only when the first state
     * update arrives.
     */
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()
    
    private val _connectionMode = MutableStateFlow(ConnectionMode.NONE)
    val connectionMode: StateFlow<ConnectionMode> = _connectionMode.asStateFlow()
    
    /**
     * 发现局域网内的TV设备
     */
    fun discoverDevices(onDiscoveryComplete: () -> Unit = {}) {
        // Cancelling the old job also cancels its probe coroutines, because they are its children.
        discoveryJob?.cancel()
        discoveryJob = scope.launch {
            val devices = mutableListOf<TVDevice>()
            val localIp = scanSubnet?.let { "$it.0" } ?: getLocalIpAddress()
            
            // getLocalIpAddress returns an empty string when no address matched or the lookup
            // threw.
            if (localIp.isEmpty()) {
                Log.e(TAG, "无法获取本地IP")
                onDiscoveryComplete()
                return@launch
            }
            
            // 扫描局域网段 (例如 192.168.1.xxx)
            val subnet = localIp.substringBeforeLast(".")
            Log.d(TAG, "开始扫描网段: $subnet.0/24")
            
            // 扫描常用地址
            val jobs = mutableListOf<Job>()
            // Only hosts .1 to .30 and .200 to .254 are probed, 85 addresses, each in its own
            // child coroutine so the probes run concurrently.
            for (i in 1..30) {
                val ip = "$subnet.$i"
                jobs.add(launch {
                    val device = checkDeviceAt(ip, httpPort)
                    if (device != null) {
                        // Probes finish on IO threads in parallel, so the shared list is locked
                        // and a snapshot is published on each find.
                        synchronized(devices) {
                            devices.add(device)
                            _discoveredDevices.value = devices.toList()
                        }
                    }
                })
            }
            
            // 扫描 .200 - .254 地址段
            for (i in 200..254) {
                val ip = "$subnet.$i"
                jobs.add(launch {
                    val device = checkDeviceAt(ip, httpPort)
                    if (device != null) {
                        synchronized(devices) {
                            devices.add(device)
                            _discoveredDevices.value = devices.toList()
                        }
                    }
                })
            }
            
            // If the scan is cancelled, join throws and the completion callback below is never
            // invoked.
            jobs.forEach { it.join() }
            Log.d(TAG, "设备扫描完成，发现 ${devices.size} 个设备")
            
            // 更新最终设备列表
            _discoveredDevices.value = devices
            
            // 通知扫描完成
            onDiscoveryComplete()
        }
    }
    
    /**
     * Yields a device only for HTTP 200 from /health; any exception such as a refused connection
     * or timeout yields null. The body is read and discarded, and the name is a fixed label, not
     * taken from the response.
     */
    private suspend fun checkDeviceAt(ip: String, port: Int): TVDevice? = withContext(Dispatchers.IO) {
        try {
            val url = URL("http://$ip:$port/health")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = CONNECT_TIMEOUT
            connection.requestMethod = "GET"
            
            if (connection.responseCode == 200) {
                connection.inputStream.bufferedReader().use { it.readText() }
                return@withContext TVDevice(ip, port, "示例电视", true)
            }
        } catch (e: Exception) {
            // 设备不可达，忽略
        }
        null
    }
    
    /**
     * 手动添加TV设备
     */
    fun addDeviceManually(ip: String, port: Int = httpPort) {
        // Built before the probe but added and selected only if the probe succeeds; the connection
        // mode stays unchanged and no WebSocket is opened here.
        val device = TVDevice(ip, port, "示例电视", true)
        scope.launch {
            val checked = checkDeviceAt(ip, port)
            if (checked != null) {
                val current = _discoveredDevices.value.toMutableList()
                // Duplicates are detected by IP alone, so the same IP on another port is not added
                // again, yet the new device still becomes current.
                if (current.none { it.ip == ip }) {
                    current.add(device)
                    _discoveredDevices.value = current
                }
                _currentDevice.value = device
                _isConnected.value = true
            }
        }
    }
    
    /**
     * 连接到TV (局域网WebSocket模式)
     */
    fun connectToDevice(device: TVDevice) {
        // 先断开之前的连接（包括云端连接）
        disconnect()
        
        // Assigned after disconnect, which clears these flows, so these values are the ones left
        // in place.
        _currentDevice.value = device
        _isConnected.value = true
        _connectionMode.value = ConnectionMode.LAN_LOCAL
        
        // 连接局域网WebSocket
        connectLocalWebSocket(device.ip)
        
        // One HTTP poll of /status so state appears before the WebSocket sends its first update.
        refreshTVStatus()
    }
    
    /**
     * 通过云端连接TV (远程遥控模式)
     * @param device 设备信息
     * @param cloudWsUrl 云端WebSocket服务器地址
     */
    fun connectToDeviceCloud(device: TVDevice, cloudWsUrl: String = this.cloudWsUrl) {
        // 先断开之前的连接
        disconnect()
        
        // isConnected stays false from disconnect until the cloud client reports a state.
        _currentDevice.value = device
        _connectionMode.value = ConnectionMode.CLOUD
        
        // 创建并连接云端WebSocket
        val deviceId = device.deviceId ?: device.ip
        // The callback hops to Main before writing the flows.
        cloudWsClient = CloudWebSocketClient(cloudWsUrl, deviceId) { state ->
            scope.launch(Dispatchers.Main) {
                _isConnected.value = true
                _tvPlayState.value = state
                Log.d(TAG, "云端WebSocket收到状态更新: ${state.currentMusic?.title}")
            }
        }
        cloudWsClient?.connect()
    }
    
    /**
     * 通过连接码连接云端设备
     * @param connectionCode 连接码
     */
    suspend fun connectViaConnectionCode(connectionCode: String): Result<Unit> = withContext(Dispatchers.IO) {
        // The verification Result is folded into this function's Result; exceptions thrown while
        // connecting are caught below and returned as failure instead of propagating.
        try {
            // 1. 通过API验证连接码
            ApiService.verifyConnectionCode(connectionCode)
                .fold(onSuccess = { response ->
                    // 2. 使用返回的设备ID连接云端WebSocket
                    val deviceId = response.deviceId
                    
                    // 先断开之前的连接
                    disconnect()
                    
                    // 3. 设置设备信息
                    _currentDevice.value = TVDevice(
                        ip = "",
                        port = 0,
                        name = response.deviceName,
                        isOnline = true,
                        deviceId = deviceId
                    )
                    _connectionMode.value = ConnectionMode.CLOUD
                    
                    // 4. 创建并连接云端WebSocket
                    cloudWsClient = CloudWebSocketClient(cloudWsUrl, deviceId) { state ->
                        scope.launch(Dispatchers.Main) {
                            _isConnected.value = true
                            _tvPlayState.value = state
                            Log.d(TAG, "云端WebSocket收到状态更新: ${state.currentMusic?.title}")
                        }
                    }
                    cloudWsClient?.connect()
                    
                    // 5. 订阅设备以接收状态更新
                    cloudWsClient?.subscribeDevice(deviceId)
                    
                    Result.success(Unit)
                }, onFailure = { e ->
                    Log.e(TAG, "连接码验证失败", e)
                    Result.failure(e)
                })
        } catch (e: Exception) {
            // Callers therefore only need to inspect the Result.
            Log.e(TAG, "通过连接码连接失败", e)
            Result.failure(e)
        }
    }
    
    private fun connectLocalWebSocket(ip: String) {
        // Closes an earlier local client so two sockets never write to the same flows.
        localWsClient?.disconnect()
        val wsUrl = "ws://$ip:$wsPort"
        localWsClient = LocalWebSocketClient(wsUrl) { state ->
            scope.launch(Dispatchers.Main) {
                // state 为 null 表示连接失败，此时显示为未连接
                _isConnected.value = state != null
                // A null state clears both the connection flag and the shown play state together.
                _tvPlayState.value = state
                Log.d(TAG, "局域网WebSocket收到状态更新: ${state?.currentMusic?.title}")
            }
        }
        localWsClient?.connect()
    }
    
    /**
     * Resets all four connection flows; the discovered list and any running scan are left
     * untouched.
     */
    fun disconnect() {
        localWsClient?.disconnect()
        localWsClient = null
        cloudWsClient?.disconnect()
        cloudWsClient = null
        _currentDevice.value = null
        _isConnected.value = false
        _tvPlayState.value = null
        _connectionMode.value = ConnectionMode.NONE
    }
    
    /**
     * 刷新TV状态
     */
    fun refreshTVStatus() {
        // Does nothing without a selected device; the request runs on a new thread outside the
        // coroutine scope.
        _currentDevice.value?.let { device ->
            thread {
                try {
                    val url = URL("http://${device.ip}:${device.port}/status")
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connectTimeout = CONNECT_TIMEOUT
                    connection.readTimeout = CONNECT_TIMEOUT
                    connection.requestMethod = "GET"
                    
                    // A non-200 reply leaves the current state as it was.
                    if (connection.responseCode == 200) {
                        val response = connection.inputStream.bufferedReader().use { it.readText() }
                        val state = parsePlayState(response)
                        // parsePlayState returns null for malformed JSON, which clears the shown
                        // state.
                        _tvPlayState.value = state
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "获取TV状态失败", e)
                }
            }
        }
    }
    
    /**
     * 暂停/播放
     */
    fun togglePlayPause() {
        // On success flips the playing flag locally; in LAN mode sendCommand also re-polls /status
        // 300 ms later, which overwrites this guess.
        sendCommand("/pause") { success ->
            if (success) {
                // 更新本地状态
                val currentState = _tvPlayState.value
                if (currentState != null) {
                    _tvPlayState.value = currentState.copy(playing = !currentState.playing)
                }
            }
        }
    }
    
    /**
     * 下一首
     */
    fun playNext() {
        sendCommand("/next")
    }
    
    /**
     * 上一首
     */
    fun playPrevious() {
        sendCommand("/previous")
    }
    
    /**
     * 播放指定歌曲
     */
    fun playMusic(music: Music) {
        // In cloud mode the path's first segment, playMusic, becomes the command name and this
        // body becomes its parameters.
        val json = """{"musicId": ${music.id}}"""
        sendCommand("/playMusic/${music.id}", json)
    }
    
    /**
     * 播放播放列表
     */
    fun playPlaylist(playlist: List<Music>, startIndex: Int = 0) {
        // The body is assembled by hand; see buildPlaylistJson for its shape.
        val json = buildPlaylistJson(playlist, startIndex)
        sendCommand("/playPlaylist", json)
    }
    
    /**
     * 设置播放模式
     */
    fun setPlayMode(mode: String) {
        // The mode is escaped because it is inserted into a JSON string literal.
        sendCommand("/setMode", """{"mode":"${escapeJson(mode)}"}""")
    }
    
    /**
     * 跳转进度
     */
    fun seekTo(position: Int) {
        sendCommand("/seek", """{"position":$position}""")
    }
    
    /**
     * The callback runs on a worker thread, or at once on the caller's thread when there is no
     * device.
     */
    private fun sendCommand(path: String, body: String? = null, callback: ((Boolean) -> Unit)? = null) {
        // 云端模式的设备没有IP，命令经云端WebSocket转发，命令名取路径首段（如 /playMusic/5 → playMusic）
        cloudWsClient?.takeIf { _connectionMode.value == ConnectionMode.CLOUD }?.let { client ->
            @Suppress("UNCHECKED_CAST")
            val params = body?.let { Gson().fromJson(it, Map::class.java) as Map<String, Any> }
            // For "/playMusic/5", split gives ["", "playMusic", "5"], so index 1 is the command;
            // Gson reads JSON numbers into this untyped map as Double, so musicId 5 arrives as
            // 5.0.
            thread { client.sendCommand(path.split("/")[1], params).let { callback?.invoke(it) } }
            // Cloud commands skip the HTTP request and the delayed status refresh.
            return
        }
        // With no current device, the elvis branch reports false right away.
        _currentDevice.value?.let { device ->
            thread {
                try {
                    val url = URL("http://${device.ip}:${device.port}$path")
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connectTimeout = CONNECT_TIMEOUT
                    connection.readTimeout = CONNECT_TIMEOUT
                    // Every command is sent as POST, whether or not it carries a body.
                    connection.requestMethod = "POST"
                    
                    if (body != null) {
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.doOutput = true
                        // Content-Type is set and the body is written as UTF-8 only when a body
                        // exists.
                        OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                            writer.write(body)
                            writer.flush()
                        }
                    }
                    
                    // Any status other than 200 counts as failure.
                    val success = connection.responseCode == 200
                    callback?.invoke(success)
                    
                    // 命令执行后延迟刷新状态
                    if (path != "/health") {
                        // Gives the TV time to apply the command before the status poll.
                        Thread.sleep(300)
                        refreshTVStatus()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "发送命令失败: $path", e)
                    // Network or I/O errors reach the callback as false.
                    callback?.invoke(false)
                }
            }
        } ?: callback?.invoke(false)
    }
    
    /**
     * Each song becomes an object with id, title, artist, cover (empty string when null), url and
     * duration; strings are escaped, numbers are inserted as-is.
     */
    private fun buildPlaylistJson(playlist: List<Music>, startIndex: Int): String {
        val musicList = playlist.map { music ->
            """
            {
                "id": ${music.id},
                "title": "${escapeJson(music.title)}",
                "artist": "${escapeJson(music.artist)}",
                "cover": "${escapeJson(music.cover ?: "")}",
                "url": "${escapeJson(music.url)}",
                "duration": ${music.duration}
            }
            """.trimIndent()
        }.joinToString(",")
        
        // Two songs with startIndex 1 give {"musicList":[{...},{...}],"startIndex":1}; an empty
        // list gives "musicList":[].
        return """{"musicList":[$musicList],"startIndex":$startIndex}"""
    }
    
    /**
     * Backslashes are doubled first, so the backslashes added before quotes and for newlines are
     * not doubled again.
     */
    private fun escapeJson(str: String): String {
        return str.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }
    
    /**
     * A new Gson instance is created on each call.
     */
    private fun parsePlayState(json: String): TVPlayState? {
        return try {
            Gson().fromJson(json, TVPlayState::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "解析播放状态失败", e)
            null
        }
    }
    
    /**
     * Returns the first non-loopback IPv4 address starting with 192.168., 10. or 172.; when
     * several match, interface enumeration order decides.
     */
    private fun getLocalIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        val ip = address.hostAddress ?: ""
                        // 返回第一个私有网段的局域网IP
                        if (ip.startsWith("192.168.") || ip.startsWith("10.") || ip.startsWith("172.")) {
                            return ip
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取本地IP失败", e)
        }
        // An empty string means none was found; discoverDevices checks for this.
        return ""
    }
    
    /**
     * Devices found so far stay in the flow, and the scan's completion callback is not invoked.
     */
    fun stopDiscovery() {
        discoveryJob?.cancel()
        discoveryJob = null
    }
}
