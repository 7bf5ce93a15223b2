/*
 * Keeps a live WebSocket link to a cloud relay for one device: it opens a plain or TLS socket,
 * writes the upgrade request by hand, subscribes to the device, then reads frames in a loop and
 * turns "play_state_update" JSON into TVPlayState callbacks. Outgoing control messages are framed
 * and masked by buildFrame and written through sendMessage. The socket, isRunning and
 * reconnectAttempts are shared by connect, the receive loop, scheduleReconnect and disconnect.
 * connect must run before sendCommand can reach anything, and disconnect stops all further
 * reconnects.
 */
package cn.net.rennerex.music.android.data.remote

import android.util.Log
import com.google.gson.Gson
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

/**
 * onStateUpdate runs on the Dispatchers.IO coroutine that runs the receive loop, not on the main
 * thread.
 */
class CloudWebSocketClient(
    private val url: String,
    private val deviceId: String,
    private val onStateUpdate: (TVRemoteController.TVPlayState) -> Unit
) {
    companion object {
        private const val TAG = "CloudWebSocketClient"

        /**
         * 16 random bytes encode to a 24-character Base64 string, the form the Sec-WebSocket-Key
         * header uses.
         */
        private fun generateWebSocketKey(): String {
            val random = SecureRandom()
            val bytes = ByteArray(16)
            random.nextBytes(bytes)
            return Base64.getEncoder().encodeToString(bytes)
        }
    }

    private var socket: Socket? = null
    /**
     * With SupervisorJob, a failed reconnect coroutine does not cancel the other coroutines
     * launched in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var reconnectJob: Job? = null
    private var isRunning = false
    private var reconnectAttempts = 0
    /**
     * The delay is fixed, so ten attempts add up to at least 30 seconds of waiting before retries
     * stop.
     */
    private val reconnectDelay = 3000L
    private val maxReconnectAttempts = 10

    fun connect() {
        isRunning = true

        scope.launch {
            try {
                val urlObj = URI(url)
                val host = urlObj.host
                // A wss URL always uses 443, even if it names a port. Other URLs use their own
                // port, or 80 when URI.port returns -1.
                val port = if (url.startsWith("wss://")) 443 else (if (urlObj.port > 0) urlObj.port else 80)

                socket = if (url.startsWith("wss://")) openTlsSocket(host, port) else Socket(host, port)
                // A timeout of 0 makes reads block without limit, so the receive loop waits for
                // frames for as long as the link stays open.
                socket?.soTimeout = 0

                // WebSocket握手
                val key = generateWebSocketKey()
                val handshake = buildString {
                    append("GET / HTTP/1.1\r\n")
                    append("Host: $host:$port\r\n")
                    append("Upgrade: websocket\r\n")
                    append("Connection: Upgrade\r\n")
                    append("Sec-WebSocket-Key: $key\r\n")
                    append("Sec-WebSocket-Version: 13\r\n")
                    append("User-Agent: RennerexMusicRemote\r\n")
                    append("\r\n")
                }

                socket?.getOutputStream()?.write(handshake.toByteArray(StandardCharsets.UTF_8))
                socket?.getOutputStream()?.flush()

                // 逐字节读取响应头直到空行，不多读后面紧跟的帧
                val input = socket!!.getInputStream()
                val responseBuilder = StringBuilder()
                while (!responseBuilder.endsWith("\r\n\r\n")) {
                    val b = input.read()
                    if (b < 0) break
                    // Each byte becomes one char, which is enough for the ASCII header. If the
                    // stream ends early, the partial text fails the 101 check below.
                    responseBuilder.append(b.toChar())
                }
                val response = responseBuilder.toString()

                // Success is judged only by the status-line text. Resetting the counter gives the
                // next drop a fresh budget of ten retries.
                if (response.contains("101 Switching Protocols")) {
                    Log.d(TAG, "云端WebSocket握手成功: $url")
                    reconnectAttempts = 0

                    // 订阅设备
                    subscribeDevice(deviceId)

                    // 开始接收消息
                    receiveMessages()
                } else {
                    Log.e(TAG, "云端WebSocket握手失败")
                    socket?.close()
                    scheduleReconnect()
                }

            } catch (e: Exception) {
                Log.e(TAG, "云端WebSocket连接失败", e)
                // runCatching is used because the socket may be null or half open after a failure.
                runCatching { socket?.close() }
                scheduleReconnect()
            }
        }
    }

    private fun openTlsSocket(host: String, port: Int): Socket {
        val sslSocket = SSLSocketFactory.getDefault().createSocket(host, port) as SSLSocket
        // Calling startHandshake now makes TLS errors appear here. The default HostnameVerifier
        // then checks the certificate against the host, because the socket factory does not do
        // that check.
        sslSocket.startHandshake()
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.session)) {
            sslSocket.close()
            throw SSLPeerUnverifiedException("Hostname $host not verified")
        }
        return sslSocket
    }

    /**
     * This defaults to the constructor's device id and is sent as a masked text frame.
     */
    fun subscribeDevice(deviceId: String = this.deviceId) {
        val message = """{"type":"subscribe_device","deviceId":"$deviceId"}"""
        sendMessage(message)
        Log.d(TAG, "订阅设备: $deviceId")
    }

    private suspend fun receiveMessages() {
        // The stream is wrapped once. If the socket is null, the loop exits at its first check.
        val inputStream: DataInputStream? = socket?.getInputStream()?.let(::DataInputStream)

        while (isRunning) {
            val currentSocket = socket
            if (currentSocket == null || currentSocket.isClosed || inputStream == null) break
            try {
                // 每次读出完整的一帧，连在一起到达的帧逐个处理
                val buffer = readWebSocketFrame(inputStream) ?: break
                val bytesRead = buffer.size

                if (bytesRead > 0) {
                    // The low four bits of the first byte hold the opcode. Text (1) is handled,
                    // close (8) ends the loop, and every other opcode is skipped without a reply.
                    val opcode = buffer[0].toInt() and 0x0F

                    when (opcode) {
                        1 -> { // 文本帧
                            val payload = decodeFrame(buffer, bytesRead)
                            if (payload != null) {
                                handleMessage(payload)
                            }
                            continue
                        }
                        8 -> { // 关闭帧
                            Log.d(TAG, "收到关闭帧")
                        }
                        else -> continue
                    }
                }
            } catch (e: Exception) {
                if (isRunning) {
                    Log.e(TAG, "接收消息失败", e)
                }
            }
            // 读到结束、关闭帧或出错时停止接收
            break
        }

        // Cleanup and reconnect happen only while still running. After disconnect, isRunning is
        // false, so a dropped link is left alone.
        if (isRunning && socket?.isClosed == false) {
            runCatching { socket?.close() }
            scheduleReconnect()
        }
    }

    private fun decodeFrame(data: ByteArray, length: Int): String? {
        return try {
            var offset = 1
            // The low seven bits of byte 1 give the length. For example, 0x7E followed by 0x01
            // 0x00 means 126, so the length is read as 256 and the offset ends at 4.
            var payloadLength = data[offset++].toInt() and 0x7F

            if (payloadLength == 126) {
                payloadLength = ((data[offset++].toInt() and 0xFF) shl 8) or
                               (data[offset++].toInt() and 0xFF)
            } else if (payloadLength == 127) {
                val extendedLength = ((data[offset++].toLong() and 0xFF) shl 56) or
                               ((data[offset++].toLong() and 0xFF) shl 48) or
                               ((data[offset++].toLong() and 0xFF) shl 40) or
                               ((data[offset++].toLong() and 0xFF) shl 32) or
                               ((data[offset++].toLong() and 0xFF) shl 24) or
                               ((data[offset++].toLong() and 0xFF) shl 16) or
                               ((data[offset++].toLong() and 0xFF) shl 8) or
                               (data[offset++].toLong() and 0xFF)
                // The eight bytes are read big-endian and then narrowed to Int.
                payloadLength = extendedLength.toInt()
            }

            // 仅当MASK位置位时帧中才带有掩码
            val maskKey = ByteArray(4)
            // The MASK flag is the top bit of byte 1. When it is set, the 4-byte key follows the
            // length fields.
            if ((data[1].toInt() and 0x80) != 0) {
                System.arraycopy(data, offset, maskKey, 0, 4)
                offset += 4
            }

            val payload = ByteArray(payloadLength)
            for (i in 0 until payloadLength) {
                // Each byte is XORed with the key byte at i mod 4. For example, payload byte 5
                // uses key byte 1.
                payload[i] = (data[offset + i].toInt() xor maskKey[i % 4].toInt()).toByte()
            }

            String(payload, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "解码帧失败", e)
            null
        }
    }

    private fun handleMessage(message: String) {
        try {
            Log.d(TAG, "收到云端消息: $message")

            val gson = Gson()
            // Text that is not a JSON object throws here. The catch below logs it, so one bad
            // message does not end the loop.
            val jsonObject = JsonParser.parseString(message).asJsonObject
            val type = jsonObject.get("type")?.asString

            when (type) {
                "play_state_update" -> {
                    // The whole message is deserialized, so the state fields sit at top level next
                    // to "type". Unknown types fall through without effect.
                    val state = gson.fromJson(message, TVRemoteController.TVPlayState::class.java)
                    onStateUpdate(state)
                }
                "subscribed" -> {
                    Log.d(TAG, "订阅成功")
                }
                "control_ack" -> {
                    val command = jsonObject.get("command")?.asString
                    Log.d(TAG, "控制命令已确认: $command")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理云端消息失败", e)
        }
    }

    fun sendCommand(command: String, params: Map<String, Any>? = null): Boolean {
        // The params map is serialized by Gson. A null map becomes an empty object, so "params" is
        // always valid JSON.
        val paramsJson = params?.let { Gson().toJson(it) } ?: "{}"
        val message = """{"type":"control","deviceId":"$deviceId","command":"$command","params":$paramsJson}"""
        return sendMessage(message)
    }

    private fun sendMessage(message: String): Boolean {
        return try {
            val messageBytes = message.toByteArray(StandardCharsets.UTF_8)
            val frame = buildFrame(1, messageBytes)

            // Write errors throw and are turned into a false return by the catch.
            socket?.getOutputStream()?.write(frame)
            socket?.getOutputStream()?.flush()

            Log.d(TAG, "发送消息: $message")
            true
        } catch (e: Exception) {
            Log.e(TAG, "发送消息失败", e)
            false
        }
    }

    private fun buildFrame(opcode: Int, payload: ByteArray): ByteArray {
        // 负载超过125字节时使用扩展长度字段
        val lengthBytes = when {
            payload.size <= 125 -> 0
            payload.size <= 0xFFFF -> 2
            else -> 8
        }
        // Frame size is the payload, 2 header bytes, the extended length and a 4-byte mask. A
        // 200-byte payload gives 2 length bytes and a 208-byte frame.
        val frame = ByteArray(payload.size + 2 + lengthBytes + 4)
        var offset = 0

        // Setting 0x80 marks FIN, so every message goes out as a single frame. Text with 10 bytes
        // starts 0x81 0x8A.
        frame[offset++] = (opcode or 0x80).toByte()
        when (lengthBytes) {
            0 -> frame[offset++] = payload.size.toByte()
            2 -> {
                frame[offset++] = 126
                frame[offset++] = (payload.size shr 8).toByte()
                frame[offset++] = payload.size.toByte()
            }
            else -> {
                frame[offset++] = 127
                for (shift in 56 downTo 0 step 8) {
                    // This writes the 64-bit length big-endian, most significant byte first.
                    frame[offset++] = (payload.size.toLong() shr shift).toByte()
                }
            }
        }
        // 客户端发出的帧必须加掩码：置MASK位，写入4字节掩码，负载逐字节与掩码异或
        frame[1] = (frame[1].toInt() or 0x80).toByte()
        // Each frame gets a fresh random mask.
        val maskKey = ByteArray(4).also { SecureRandom().nextBytes(it) }
        System.arraycopy(maskKey, 0, frame, offset, 4)
        offset += 4
        for (i in payload.indices) {
            frame[offset + i] = (payload[i].toInt() xor maskKey[i % 4].toInt()).toByte()
        }

        return frame
    }

    private fun scheduleReconnect() {
        // 已断开（disconnect）的客户端不再重连
        if (!isRunning) return
        if (reconnectAttempts >= maxReconnectAttempts) {
            Log.w(TAG, "达到最大重连次数($maxReconnectAttempts)，停止重连")
            return
        }

        // Cancelling the old job keeps only one reconnect timer pending.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(reconnectDelay)
            // The counter rises after the wait and before connect. Once ten attempts have failed,
            // the next call is refused at the limit check.
            reconnectAttempts++
            Log.d(TAG, "尝试重连云端... ($reconnectAttempts/$maxReconnectAttempts)")
            connect()
        }
    }

    fun disconnect() {
        // isRunning is cleared first so the receive loop's catch stays quiet and scheduleReconnect
        // returns early.
        isRunning = false
        reconnectJob?.cancel()

        try {
            socket?.close()
        } catch (e: Exception) {
            // ignore
        }

        // Clearing the reference makes later sends write nothing and the receive loop exit at its
        // null check.
        socket = null

        Log.d(TAG, "云端WebSocket已断开")
    }
}
