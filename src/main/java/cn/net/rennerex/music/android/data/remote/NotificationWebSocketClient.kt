/*
 * Keeps one WebSocket connection to a notification service, built by hand on a plain or TLS
 * socket, and publishes the unread count, a new-notification flag and the latest notification as
 * StateFlows. connect launches doConnect on the IO scope, which opens the socket, checks the TLS
 * host name, sends the HTTP upgrade, reads the response headers and then sends an auth text frame.
 * receiveMessages then reads frames with readWebSocketFrame and passes text payloads to
 * handleMessage, which updates the flows. When a connection attempt or the receive loop fails,
 * scheduleReconnect waits 5 s and runs doConnect again, up to 20 times. The shared fields
 * isRunning, socket and reconnectAttempts tie these steps together, and disconnect clears
 * isRunning before closing the socket.
 */
package cn.net.rennerex.music.android.data.remote

import android.util.Log

import cn.net.rennerex.music.android.data.preferences.SessionManager

import com.google.gson.JsonParser

import java.io.DataInputStream
import java.net.Socket
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 通知 WebSocket 客户端
 *
 * 纯 Java Socket + Gson 实现，不依赖第三方 WebSocket 库
 * 功能：自动连接 → 认证 → 接收通知 → 断线自动重连
 */
object NotificationWebSocketClient {
    private const val TAG = "NotificationWS"
    private const val WS_URL = "wss://notify-service.example/ws/tv"
    /**
     * With 20 attempts this gives about 100 s of waiting in total, not counting the time each
     * connection attempt takes.
     */
    private const val RECONNECT_DELAY_MS = 5000L // 5 秒重连
    private const val MAX_RECONNECT_ATTEMPTS = 20 // 最大重连次数

    /**
     * The IO dispatcher suits the blocking socket reads, and SupervisorJob keeps one failed
     * coroutine from cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** 通知服务地址（设置项，默认 [WS_URL]）；测试指向本机替身 */
    @Volatile
    var currentWsUrl: String = WS_URL
    /**
     * Replaced by each doConnect and set to null by disconnect.
     */
    private var socket: Socket? = null
    /**
     * Set by connect and cleared by disconnect, auth_error, a missing token or the attempt limit;
     * the receive loop checks it before each read and before asking for a reconnect.
     */
    private var isRunning = false
    private var reconnectJob: Job? = null
    /**
     * Increased only inside the delayed reconnect job and reset by connect and auth_success, so
     * the limit counts consecutive attempts without a successful authentication.
     */
    private var reconnectAttempts = 0

    // 未读通知数
    private val _unreadCount = MutableStateFlow(0)
    /**
     * Goes up by one for each reply or comment_notification message, and setUnreadCount can
     * overwrite it.
     */
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    // 是否收到新通知
    private val _hasNewNotification = MutableStateFlow(false)
    val hasNewNotification: StateFlow<Boolean> = _hasNewNotification.asStateFlow()

    // WS 收到的最新通知详情
    private val _latestNotification = MutableStateFlow<WsNotificationData?>(null)
    /**
     * Holds only the most recent parsed notification until consumeLatestNotification or resetAll
     * clears it.
     */
    val latestNotification: StateFlow<WsNotificationData?> = _latestNotification.asStateFlow()

    /**
     * 启动连接
     */
    fun connect() {
        // Repeat calls are ignored while a connect or reconnect cycle is active; each new cycle
        // starts its counter at zero.
        if (isRunning) return
        isRunning = true
        reconnectAttempts = 0
        scope.launch {
            doConnect()
        }
    }

    /**
     * 实际连接逻辑
     */
    private suspend fun doConnect() {
        // The token is read again on every attempt; if it is missing, the cycle ends here without
        // a reconnect.
        val token = SessionManager.token
        if (token == null) {
            Log.w(TAG, "未登录，无法连接通知 WebSocket")
            isRunning = false
            return
        }

        try {
            val uri = URI(currentWsUrl)
            val host = uri.host ?: throw Exception("无效的主机地址")
            val port = if (currentWsUrl.startsWith("wss://")) 443 else uri.port.takeIf { it > 0 } ?: 80

            // 创建 Socket（SSL 或普通）
            val rawSocket = if (currentWsUrl.startsWith("wss://")) {
                val factory = SSLSocketFactory.getDefault()
                factory.createSocket(host, port)
            } else {
                Socket(host, port)
            }
            socket = rawSocket
            // Zero means reads block with no time limit, so the receive loop waits until data
            // arrives or the socket is closed.
            rawSocket.soTimeout = 0

            // SSL 手动握手并校验主机名
            if (rawSocket is SSLSocket) {
                rawSocket.startHandshake()
                // A raw SSLSocket does not check the host name by itself, so the default HTTPS
                // verifier is applied to the session after the handshake. On a mismatch the
                // exception reaches the catch below, which schedules a reconnect.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, rawSocket.session)) {
                    rawSocket.close()
                    throw SSLPeerUnverifiedException("主机名校验失败: $host")
                }
                Log.d(TAG, "SSL 握手成功")
            }

            // WebSocket 握手
            val wsKey = generateWebSocketKey()
            // The request path is fixed here, the Host header carries the port, and the key is new
            // for each attempt.
            val handshake = buildString {
                append("GET /ws/tv HTTP/1.1\r\n")
                append("Host: $host:$port\r\n")
                append("Upgrade: websocket\r\n")
                append("Connection: Upgrade\r\n")
                append("Sec-WebSocket-Key: $wsKey\r\n")
                append("Sec-WebSocket-Version: 13\r\n")
                append("User-Agent: DemoPlayer-Android\r\n")
                append("\r\n")
            }
            socket?.outputStream?.write(handshake.toByteArray(StandardCharsets.UTF_8))
            socket?.outputStream?.flush()

            // 读取握手响应（逐行读取直到空行）
            val input = socket?.inputStream!!
            val responseBuilder = StringBuilder()
            var lineCount = 0
            // Reading one byte at a time takes nothing past the header block, so the first frame
            // stays in the stream for readWebSocketFrame.
            val buf = ByteArray(1)
            while (true) {
                val n = input.read(buf)
                if (n == -1) break
                val c = buf[0].toInt().toChar()
                responseBuilder.append(c)
                if (c == '\n') {
                    // '\r' is skipped and any other character resets the count. For "OK\r\n\r\n"
                    // the first '\n' gives 1 and the second gives 2, which ends the headers.
                    lineCount++
                    // 空行表示响应头结束
                    if (lineCount == 2) break
                } else if (c != '\r') {
                    lineCount = 0
                }
            }
            val wsResponse = responseBuilder.toString()
            // Only the status text is checked.
            val accepted = wsResponse.contains("101 Switching Protocols")

            if (!accepted) {
                Log.e(TAG, "WebSocket 握手失败")
                rawSocket.close()
                // A rejected upgrade is retried like any other failure.
                scheduleReconnect()
                return
            }

            Log.d(TAG, "WebSocket 握手成功")

            // 发送认证消息，然后开始接收消息
            sendMessage("{\"type\":\"auth\",\"token\":\"$token\"}")
            receiveMessages()

        } catch (e: Exception) {
            Log.e(TAG, "WebSocket 连接失败: ${e.message}")
            // This closes whatever socket the field holds for this attempt, and the attempt then
            // counts toward the reconnect limit.
            runCatching { socket?.close() }
            scheduleReconnect()
        }
    }

    /**
     * 设置未读数
     */
    fun setUnreadCount(count: Int) {
        _unreadCount.value = count
    }

    /**
     * 接收消息循环
     */
    private suspend fun receiveMessages() {
        // The local copy makes the close at the end hit the socket this loop read from, even if
        // disconnect has set the field to null in the meantime.
        val loopSocket = socket
        val inputStream = socket?.inputStream?.let(::DataInputStream)
        while (isRunning && socket?.isClosed == false) {
            try {
                // 每次读出完整的一帧：连在一起到达或分几次到达的帧都按帧边界拆开
                val buffer = readWebSocketFrame(inputStream ?: break) ?: break
                val bytesRead = buffer.size
                if (bytesRead <= 0) break

                // 简单解析 WebSocket 帧（仅处理文本帧和关闭帧）
                val opcode = buffer[0].toInt() and 0x0F
                if (opcode == 1) {
                    // 文本帧：提取 payload
                    val payload = decodeFrame(buffer, bytesRead)
                    if (payload != null) {
                        handleMessage(payload)
                    }
                } else if (opcode == 8) {
                    // 关闭帧
                    Log.d(TAG, "收到关闭帧")
                    break
                }
            } catch (e: Exception) {
                // When disconnect closes the socket, the read throws, but isRunning is already
                // false, so no error is logged.
                if (isRunning) {
                    Log.e(TAG, "接收消息失败: ${e.message}")
                }
                break
            }
        }

        // 关闭帧、流结束或认证失败都会走到这里：先关掉本次连接的 socket
        runCatching { loopSocket?.close() }
        // 连接中断，尝试重连
        if (isRunning) {
            // After auth_error or disconnect isRunning is false, so the loop ends without a
            // reconnect.
            scheduleReconnect()
        }
    }

    /**
     * 处理 WebSocket 消息
     */
    private fun handleMessage(message: String) {
        try {
            // A message that is not a JSON object throws and is dropped by the catch below.
            val json = JsonParser.parseString(message).asJsonObject
            val type = json.get("type")?.asString

            Log.d(TAG, "收到消息: type=$type")

            when (type) {
                "auth_success" -> {
                    Log.d(TAG, "WebSocket 认证成功")
                    // Resetting here makes the limit of 20 apply only to failures in a row.
                    reconnectAttempts = 0
                }
                "auth_error" -> {
                    Log.e(TAG, "WebSocket 认证失败: ${json.get("message")?.asString}")
                    // The receive loop checks isRunning again as soon as this returns, so it stops
                    // and does not reconnect.
                    isRunning = false
                }
                "pong" -> {
                    // 心跳响应，无需处理
                }
                "reply" -> {
                    // 评论回复通知
                    _hasNewNotification.value = true
                    // The flag and count change before any field is read, so a message whose
                    // fields fail to convert still counts, while latestNotification keeps its
                    // previous value.
                    _unreadCount.value = _unreadCount.value + 1
                    // 提取数据对象（优先使用 data 字段，否则使用 json 本身）
                    val dataObj = json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                    // Fields are read from "data" if present, otherwise from the top level.
                    // JSON nulls count as missing: missing numbers become 0, missing strings
                    // become "", and from_avatar becomes null.
                    val notificationObj = (dataObj ?: json).apply { entrySet().removeIf { it.value.isJsonNull } }
                    // Example: {"type":"reply","data":{"id":7,"from_avatar":null}} gives id 7,
                    // from_avatar null, 0 for the other numbers and "" for the other strings.
                    val data = WsNotificationData(
                        id = notificationObj.get("id")?.asInt ?: 0,
                        from_user_id = notificationObj.get("from_user_id")?.asInt ?: 0,
                        from_nickname = notificationObj.get("from_nickname")?.asString ?: "",
                        from_avatar = notificationObj.get("from_avatar")?.asString,
                        comment_id = notificationObj.get("comment_id")?.asInt ?: 0,
                        music_id = notificationObj.get("music_id")?.asInt ?: 0,
                        music_title = notificationObj.get("music_title")?.asString ?: "",
                        content = notificationObj.get("content")?.asString ?: "",
                        created_at = notificationObj.get("created_at")?.asString ?: ""
                    )
                    // An unconsumed earlier notification is overwritten.
                    _latestNotification.value = data
                    Log.d(TAG, "收到评论通知(type=$type)，当前未读数: ${_unreadCount.value}, music_id=${data.music_id}, comment_id=${data.comment_id}")
                }
                "comment_notification" -> {
                    // 评论通知
                    _hasNewNotification.value = true
                    _unreadCount.value = _unreadCount.value + 1
                    val dataObj = json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                    // Same extraction as for reply, including the removal of JSON null entries.
                    val notificationObj = (dataObj ?: json).apply { entrySet().removeIf { it.value.isJsonNull } }
                    val data = WsNotificationData(
                        id = notificationObj.get("id")?.asInt ?: 0,
                        from_user_id = notificationObj.get("from_user_id")?.asInt ?: 0,
                        from_nickname = notificationObj.get("from_nickname")?.asString ?: "",
                        from_avatar = notificationObj.get("from_avatar")?.asString,
                        comment_id = notificationObj.get("comment_id")?.asInt ?: 0,
                        music_id = notificationObj.get("music_id")?.asInt ?: 0,
                        music_title = notificationObj.get("music_title")?.asString ?: "",
                        content = notificationObj.get("content")?.asString ?: "",
                        created_at = notificationObj.get("created_at")?.asString ?: ""
                    )
                    _latestNotification.value = data
                    Log.d(TAG, "收到评论通知(type=$type)，当前未读数: ${_unreadCount.value}, music_id=${data.music_id}, comment_id=${data.comment_id}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理消息失败: ${e.message}")
        }
    }

    /**
     * 发送消息（WebSocket 帧）
     */
    private fun sendMessage(message: String) {
        try {
            val payload = message.toByteArray(StandardCharsets.UTF_8)
            // A failure is only logged; no reconnect is started here.
            val frame = buildFrame(opcode = 1, payload = payload) // 1 = text frame
            socket?.outputStream?.write(frame)
            socket?.outputStream?.flush()
        } catch (e: Exception) {
            Log.e(TAG, "发送消息失败: ${e.message}")
        }
    }

    /**
     * 构建 WebSocket 帧（带掩码，客户端必须）
     */
    private fun buildFrame(opcode: Int, payload: ByteArray): ByteArray {
        val maskKey = ByteArray(4)
        SecureRandom().nextBytes(maskKey)

        // Two header bytes, two extended-length bytes when the payload is 126 bytes or more, four
        // mask bytes, then the payload. A 40-byte payload gives 46 bytes, and a 200-byte payload
        // gives 208.
        val frameLength = 2 + (if (payload.size < 126) 0 else 2) + 4 + payload.size
        val frame = ByteArray(frameLength)
        var pos = 0

        // FIN + opcode
        frame[pos++] = (0x80 or opcode).toByte()

        // MASK + payload length
        if (payload.size < 126) {
            frame[pos++] = (0x80 or payload.size).toByte()
        } else {
            // 0xFE is the mask bit 0x80 plus the length code 126 (0x7E). The length follows in
            // big-endian order, so 200 is written as 0x00, 0xC8.
            frame[pos++] = 0xFE.toByte() // 126 → 使用 16-bit 扩展长度
            frame[pos++] = (payload.size shr 8).toByte()
            frame[pos++] = (payload.size and 0xFF).toByte()
        }

        // 掩码密钥
        System.arraycopy(maskKey, 0, frame, pos, 4)
        pos += 4

        // 掩码后的 payload
        for (i in payload.indices) {
            // Byte i is XORed with mask byte i mod 4, so the key repeats every four bytes.
            frame[pos + i] = (payload[i].toInt() xor maskKey[i % 4].toInt()).toByte()
        }

        return frame
    }

    /**
     * 解码 WebSocket 帧
     */
    private fun decodeFrame(data: ByteArray, length: Int): String? {
        try {
            // The mask bit is dropped, and the offsets below include no mask key, which fits
            // unmasked frames sent by the server.
            val lengthField = data[1].toInt() and 0x7F
            val payloadLength = when (lengthField) {
                126 -> ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
                // Bytes 2 to 9 are folded together in big-endian order into one length value.
                127 -> (2..9).fold(0L) { acc, i -> (acc shl 8) or (data[i].toLong() and 0xFF) }.toInt()
                else -> lengthField
            }

            // 127 表示 64-bit 扩展长度：长度在第 2-9 字节，负载从第 10 字节开始
            val offset = when (lengthField) {
                126 -> 4
                127 -> 10
                else -> 2
            }
            val payload = ByteArray(payloadLength)
            // The copy is limited to the bytes after the offset. For a frame from
            // readWebSocketFrame the two lengths match: "hello" gives a 7-byte frame, offset 2 and
            // 5 copied bytes.
            System.arraycopy(data, offset, payload, 0, payloadLength.coerceAtMost(data.size - offset))

            return String(payload, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "解码帧失败: ${e.message}")
            return null
        }
    }

    /**
     * 生成 WebSocket Key（Base64）
     */
    private fun generateWebSocketKey(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // Sixteen random bytes encode to a 24-character Base64 key.
        return Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * 安排重连
     */
    private fun scheduleReconnect() {
        // The counter is checked before the increment in the job, so after the first attempt up to
        // 20 reconnects run. When the 20th fails, the count is 20 and the cycle stops.
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            Log.w(TAG, "达到最大重连次数，停止重连")
            isRunning = false
            return
        }

        // Cancelling first keeps at most one delayed reconnect waiting.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(RECONNECT_DELAY_MS)
            reconnectAttempts++
            Log.d(TAG, "尝试重连... ($reconnectAttempts/$MAX_RECONNECT_ATTEMPTS)")
            doConnect()
        }
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        // Clearing the flag before the close lets the receive loop treat the read exception as a
        // requested stop, with no log and no reconnect.
        isRunning = false
        reconnectJob?.cancel()
        try {
            socket?.close()
        } catch (_: Exception) {
            // Ignore
        }
        socket = null
        Log.d(TAG, "WebSocket 已断开")
    }

    /**
     * 重置新通知标记
     */
    fun resetNewNotification() {
        _hasNewNotification.value = false
    }

    /**
     * 消费最新收到的通知并重置
     */
    fun consumeLatestNotification(): WsNotificationData? {
        // Returns null when nothing has arrived since the last call.
        val data = _latestNotification.value
        _latestNotification.value = null
        return data
    }

    /**
     * 重置未读数、新通知标记和最新通知，并断开连接
     */
    fun resetAll() {
        // The flows are cleared first, then disconnect stops the connection and any pending
        // reconnect.
        _unreadCount.value = 0
        _hasNewNotification.value = false
        _latestNotification.value = null
        disconnect()
    }

}

/**
 * 从流中读出完整的一个 WebSocket 帧（帧头、扩展长度、掩码与负载），流在帧开始前结束时返回 null
 */
internal fun readWebSocketFrame(input: DataInputStream): ByteArray? {
    val head = ByteArray(2)
    // A plain read of the first byte lets a clean end of stream return null. The readFully calls
    // after it throw EOFException if the stream ends mid-frame, and receiveMessages catches that.
    if (input.read(head, 0, 1) < 1) return null
    input.readFully(head, 1, 1)
    // Length code 126 is followed by a 2-byte length, 127 by an 8-byte length, and smaller codes
    // need no extra bytes.
    val extended = ByteArray(when (head[1].toInt() and 0x7F) { 126 -> 2; 127 -> 8; else -> 0 })
    input.readFully(extended)
    val payloadLength = if (extended.isEmpty()) head[1].toLong() and 0x7F
        else extended.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
    // A negative second byte means its top (mask) bit is set, which adds four key bytes. Example:
    // 0x81 0x05 gives 5 bytes here and a 7-byte frame.
    val rest = ByteArray((if (head[1] < 0) 4 else 0) + payloadLength.toInt())
    input.readFully(rest)
    // The raw frame is returned whole so decodeFrame can parse the header again.
    return head + extended + rest
}
