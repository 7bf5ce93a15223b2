// 替身：代替音乐后端的通知 WebSocket（ws://127.0.0.1:端口/ws/tv）——认证后推送评论回复通知。
package cn.net.rennerex.music.stubs

import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * RFC 6455 的最小服务端：只收发文本帧，服务端帧不加掩码，不发 ping。
 * 客户端第一条消息 {"type":"auth","token":…}，[userIdForToken] 认出用户后答 auth_success，否则 auth_error。
 */
class NotificationWsStub(private val userIdForToken: (String?) -> Int?) {
    private class Conn(val socket: Socket, val out: OutputStream, @Volatile var userId: Int? = null)

    private var server: ServerSocket? = null
    private val conns = CopyOnWriteArrayList<Conn>()
    val port: Int get() = server!!.localPort

    fun start(port: Int) {
        val s = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        server = s
        thread(isDaemon = true, name = "notify-ws-accept") {
            while (!s.isClosed) {
                val socket = runCatching { s.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "notify-ws-conn") { serve(socket) }
            }
        }
    }

    fun stop() {
        server?.close()
        closeAll()
    }

    fun closeAll() = conns.forEach { runCatching { it.socket.close() } }.also { conns.clear() }

    /** 该用户是否有已认证的连接。 */
    fun isAuthenticated(userId: Int) = conns.any { it.userId == userId }

    /** 推给该用户已认证的每个连接。 */
    fun push(userId: Int, text: String) = conns.filter { it.userId == userId }.forEach { send(it, text) }

    private fun serve(socket: Socket) = runCatching {
        socket.use {
            val input = BufferedInputStream(socket.getInputStream())
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return@use)
            val key = Regex("Sec-WebSocket-Key:\\s*(\\S+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1) ?: return@use
            val accept = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
            val out = socket.getOutputStream()
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            out.flush()
            val conn = Conn(socket, out)
            conns.add(conn)
            try {
                while (true) {
                    val (opcode, payload) = readFrame(input) ?: break
                    when (opcode) {
                        // The loop ends on a close frame without sending a close frame back,
                        // whereas RFC 6455 has the server answer with its own close frame before
                        // shutting the connection.
                        8 -> break
                        // Only text frames are acted on. A WebSocket ping frame (opcode 9) gets no
                        // pong, unlike RFC 6455, which requires one. Continuation frames (opcode
                        // 0) are dropped because the FIN bit is never checked.
                        1 -> onText(conn, String(payload, Charsets.UTF_8))
                    }
                }
            } finally {
                conns.remove(conn)
            }
        }
    }

    private fun onText(conn: Conn, text: String) {
        val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        when (msg.get("type")?.asString) {
            "auth" -> {
                val userId = userIdForToken(msg.get("token")?.takeIf { it.isJsonPrimitive }?.asString)
                conn.userId = userId
                send(conn, if (userId != null) """{"type":"auth_success"}""" else """{"type":"auth_error","message":"token 无效或已过期"}""")
            }
            "ping" -> send(conn, """{"type":"pong"}""")
        }
    }

    /** 读一帧：(opcode, 去掉掩码的内容)；连接结束或帧未加掩码（RFC 6455 要求服务端断开）为 null。 */
    private fun readFrame(input: InputStream): Pair<Int, ByteArray>? {
        fun byte() = input.read().also { if (it < 0) throw java.io.EOFException() }
        return runCatching {
            val b0 = byte()
            val b1 = byte()
            var len = (b1 and 0x7F).toLong()
            if (len == 126L) len = ((byte() shl 8) or byte()).toLong()
            else if (len == 127L) { len = 0; repeat(8) { len = (len shl 8) or byte().toLong() } }
            val mask = if (b1 and 0x80 != 0) ByteArray(4) { byte().toByte() } else return null
            val payload = input.readNBytes(len.toInt())
            for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            (b0 and 0x0F) to payload
        }.getOrNull()
    }

    private fun send(conn: Conn, text: String) {
        val payload = text.toByteArray(Charsets.UTF_8)
        val header = if (payload.size < 126) byteArrayOf(0x81.toByte(), payload.size.toByte())
        else byteArrayOf(0x81.toByte(), 126, (payload.size shr 8).toByte(), payload.size.toByte())
        synchronized(conn) { runCatching { conn.out.write(header + payload); conn.out.flush() } }
    }
}
