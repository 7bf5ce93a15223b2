/*
 * Connects to a WebSocket server on the local network over a plain Socket, writing the upgrade
 * handshake and the frame encoding by hand. connect starts a coroutine on the IO dispatcher. It
 * opens the socket, sends the upgrade request and reads headers up to the blank line. On a 101
 * status it stays in receiveMessages, reading frames until a close frame, an error or disconnect.
 * Text frames go through decodeFrame, are parsed as JSON into TVPlayState in handleMessage and
 * passed to onStateUpdate, while a failed connection passes null. sendMessage writes masked text
 * frames from buildFrame onto the same socket, and disconnect clears isRunning and closes it.
 */
package cn.net.rennerex.music.android.data.remote

import android.util.Log
import com.google.gson.Gson
import java.io.DataInputStream
import java.net.Socket
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 局域网WebSocket客户端
 */
class LocalWebSocketClient(
    private val url: String,
    private val onStateUpdate: (TVRemoteController.TVPlayState?) -> Unit
) {
    /**
     * Set by the connect coroutine on an IO thread, used by sendMessage from the caller's thread,
     * and set back to null by disconnect.
     */
    private var socket: Socket? = null
    /**
     * Keeps the receive loop running; once it is false, a read error caused by disconnect closing
     * the socket ends the loop without being logged.
     */
    private var isRunning = false
    /**
     * The SupervisorJob means a failed connect coroutine does not cancel the scope, so connect can
     * launch again later.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Returns at once; the socket, the handshake and the whole receive loop run inside the
     * launched coroutine.
     */
    fun connect() {
        isRunning = true
        scope.launch {
            try {
                val urlObj = URI(url)
                val host = urlObj.host
                // URI.port is -1 when the url has no explicit port, so 8889 is used in that case.
                val port = if (urlObj.port > 0) urlObj.port else 8889

                // 创建原始Socket连接
                socket = Socket(host, port)
                // With a zero timeout, reads in receiveMessages block until data arrives or the
                // socket is closed, which is what disconnect relies on to unblock them.
                socket?.soTimeout = 0  // 无超时

                // 发送WebSocket握手请求
                val wsKey = generateWebSocketKey()
                // The request line asks for the path "/" whatever path the url holds; only host
                // and port are taken from it.
                val request = buildString {
                    append("GET / HTTP/1.1\r\n")
                    append("Host: $host:$port\r\n")
                    append("Upgrade: websocket\r\n")
                    append("Connection: Upgrade\r\n")
                    append("Sec-WebSocket-Key: $wsKey\r\n")
                    append("Sec-WebSocket-Version: 13\r\n")
                    append("\r\n")
                }
                socket?.getOutputStream()?.write(request.toByteArray(StandardCharsets.UTF_8))
                socket?.getOutputStream()?.flush()

                // 读取响应
                val input = socket!!.getInputStream()
                // The headers end at the first blank line. They are read one byte at a time, so
                // reading stops there and leaves the stream at the first frame byte.
                val response = buildString {
                    // endsWith here is called on the StringBuilder being filled, and each byte
                    // becomes one char, so headers are treated as single-byte text. At end of
                    // stream the loop stops and the partial text then fails the 101 check.
                    while (!endsWith("\r\n\r\n")) {
                        val b = input.read()
                        if (b < 0) break
                        append(b.toChar())
                    }
                }

                // Success is judged only by the status text; when it is missing, the error is
                // logged and onStateUpdate is not called.
                if (response.contains("101 Switching Protocols")) {
                    Log.d("LocalWebSocketClient", "WebSocket握手成功: $url")
                    // 开始接收消息
                    receiveMessages()
                } else {
                    Log.e("LocalWebSocketClient", "WebSocket握手失败")
                }
            } catch (e: Exception) {
                Log.e("LocalWebSocketClient", "WebSocket连接失败", e)
                onStateUpdate(null)
            }
        }
    }

    /**
     * 接收WebSocket消息
     */
    private suspend fun receiveMessages() {
        // The DataInputStream wraps the same stream the handshake read, so its first byte is the
        // first frame byte.
        val inputStream = socket?.getInputStream()?.let(::DataInputStream)

        while (isRunning && socket?.isClosed == false && inputStream != null) {
            try {
                // Each pass reads one whole frame from the stream, so frames that arrive together
                // or split across reads are parsed at their own boundaries.
                val buffer = readWebSocketFrame(inputStream) ?: break
                val bytesRead = buffer.size
                if (bytesRead > 0) {
                    // 解析WebSocket帧
                    val opcode = buffer[0].toInt() and 0x0F
                    // Only the low four bits of the first byte are the opcode; any opcode other
                    // than text and close is skipped and the loop reads the next frame.
                    if (opcode == 0x1) {  // Text frame
                        val message = decodeFrame(buffer, bytesRead)
                        if (message != null) {
                            handleMessage(message)
                        }
                    } else if (opcode == 0x8) {  // Close frame
                        Log.d("LocalWebSocketClient", "收到关闭帧")
                        break
                    }
                } else {
                    // 连接已结束
                    break
                }
            } catch (e: Exception) {
                if (isRunning) {
                    Log.e("LocalWebSocketClient", "接收消息失败", e)
                }
                break
            }
        }
    }

    /**
     * 解码WebSocket帧
     */
    private fun decodeFrame(data: ByteArray, length: Int): String? {
        try {
            // Length checks return null instead of throwing. An index past the end, such as a 126
            // length code in a 3-byte frame, throws and is caught below, also giving null.
            if (length < 2 || length > data.size) {
                Log.e("LocalWebSocketClient", "帧长度不完整")
                return null
            }
            // The low seven bits hold the length or a code. For example, 126 followed by bytes
            // 0x01 0x00 means 256 payload bytes, starting at offset 4 when unmasked.
            val payloadLength = data[1].toInt() and 0x7F
            var offset = 2

            val actualPayloadLength = when {
                payloadLength == 126 -> {
                    offset = 4
                    ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
                }
                payloadLength == 127 -> {
                    offset = 10
                    ((data[2].toLong() and 0xFF) shl 56) or
                    ((data[3].toLong() and 0xFF) shl 48) or
                    ((data[4].toLong() and 0xFF) shl 40) or
                    ((data[5].toLong() and 0xFF) shl 32) or
                    ((data[6].toLong() and 0xFF) shl 24) or
                    ((data[7].toLong() and 0xFF) shl 16) or
                    ((data[8].toLong() and 0xFF) shl 8) or
                    (data[9].toLong() and 0xFF)
                }
                else -> payloadLength.toLong()
            }

            // 读取掩码（仅当MASK位置位时帧中才带有掩码）
            val masked = (data[1].toInt() and 0x80) != 0
            val mask = ByteArray(4)
            if (masked) {
                if (offset + 4 > length) {
                    Log.e("LocalWebSocketClient", "帧长度不完整")
                    return null
                }
                System.arraycopy(data, offset, mask, 0, 4)
                offset += 4
            }
            if (offset > length) {
                Log.e("LocalWebSocketClient", "帧长度不完整")
                return null
            }

            val payloadSize = actualPayloadLength.toLong()
            // A frame shorter than its declared length fails this check and is dropped. A negative
            // value comes from a 64-bit length with its top bit set.
            if (payloadSize < 0 || payloadSize > (length - offset).toLong()) {
                Log.e("LocalWebSocketClient", "帧长度超出已接收数据: $payloadSize")
                return null
            }

            // 用掩码解码payload
            val payload = ByteArray(payloadSize.toInt())
            for (i in payload.indices) {
                // Each byte is XORed with mask[i % 4], so byte 5 uses mask[1].
                payload[i] = (data[offset + i].toInt() xor mask[i % 4].toInt()).toByte()
            }

            // The payload is decoded as UTF-8, and invalid byte sequences become replacement
            // characters instead of throwing.
            return String(payload, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            Log.e("LocalWebSocketClient", "解码帧失败", e)
            return null
        }
    }

    /**
     * 处理收到的消息
     */
    private fun handleMessage(message: String) {
        try {
            Log.d("LocalWebSocketClient", "收到消息: $message")
            // A new Gson is built for each message. JSON that does not fit TVPlayState throws, is
            // caught and logged, and onStateUpdate is not called.
            val state = Gson().fromJson(message, TVRemoteController.TVPlayState::class.java)
            onStateUpdate(state)
        } catch (e: Exception) {
            Log.e("LocalWebSocketClient", "处理消息失败", e)
        }
    }

    /**
     * 发送消息给WebSocket服务
     */
    fun sendMessage(message: String): Boolean {
        // When socket is null the writes are skipped and true is still returned, so true only
        // means no exception was thrown.
        return try {
            val payload = message.toByteArray(StandardCharsets.UTF_8)
            // Frames are sent masked, as every client frame must be.
            val frame = buildFrame(0x1, payload)  // 0x1 = text frame
            socket?.getOutputStream()?.write(frame)
            socket?.getOutputStream()?.flush()
            true
        } catch (e: Exception) {
            Log.e("LocalWebSocketClient", "发送消息失败", e)
            false
        }
    }

    /**
     * 构建WebSocket帧
     */
    private fun buildFrame(opcode: Int, payload: ByteArray): ByteArray {
        // 超过125字节时用扩展长度：126加16位长度，或127加64位长度
        val lengthBytes = if (payload.size <= 125) 0 else if (payload.size <= 0xFFFF) 2 else 8
        // Two header bytes, the extended length, four mask bytes, then the payload. A 300-byte
        // payload needs 2 length bytes, giving 2+2+4+300 = 308.
        val frame = ByteArray(2 + lengthBytes + 4 + payload.size)

        // FIN=1, opcode
        frame[0] = (0x80 or opcode).toByte()

        // MASK=1（客户端帧必须加掩码）与长度
        frame[1] = (0x80 or when (lengthBytes) { 0 -> payload.size; 2 -> 126; else -> 127 }).toByte()
        for (i in 0 until lengthBytes) {
            // Writes the length big-endian. For 300 bytes, frame[2] is 300 shr 8 = 1 and frame[3]
            // is 300 truncated to a byte = 44.
            frame[2 + i] = (payload.size.toLong() shr (8 * (lengthBytes - 1 - i))).toByte()
        }

        // 掩码密钥，后面是与掩码异或后的payload
        val mask = ByteArray(4).also { SecureRandom().nextBytes(it) }
        System.arraycopy(mask, 0, frame, 2 + lengthBytes, 4)
        for (i in payload.indices) {
            // The payload starts at 6 + lengthBytes, right after the 2 header bytes, the length
            // bytes and the 4-byte mask.
            frame[6 + lengthBytes + i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        }

        return frame
    }

    fun disconnect() {
        // The flag is cleared before the socket is closed, so the read exception that the close
        // causes inside receiveMessages is not logged as an error.
        isRunning = false
        try {
            socket?.close()
        } catch (e: Exception) {
            // 忽略
        }
        // Once socket is null, later sendMessage calls write nothing.
        socket = null
        Log.d("LocalWebSocketClient", "WebSocket已断开")
    }

    companion object {
        /**
         * 生成WebSocket密钥
         */
        private fun generateWebSocketKey(): String {
            // Sixteen random bytes, Base64-encoded into 24 characters, make the Sec-WebSocket-Key
            // value.
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            return Base64.getEncoder().encodeToString(bytes)
        }
    }
}
