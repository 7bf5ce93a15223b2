/*
 * Keeps the TV's playback state in memory on loopback. HTTP commands and outside calls to apply
 * change the queue, index, playing flag, position and mode while holding the object lock. Each
 * accepted change is then pushed as the full state JSON to the listeners and, through the single
 * push thread, to every status WebSocket.
 */
package cn.net.rennerex.music.stubs

/*
 * 替身：局域网里的电视端（TV设备），代替 TVRemoteController 遥控的那台电视。
 * HTTP（只监听 127.0.0.1）：GET /health、GET /status（TVPlayState JSON），
 * POST /pause（切换播放/暂停）、/next、/previous、/playMusic/{id}、/playPlaylist、/setMode、/seek；
 * 状态 WebSocket（路径 /）：连上后、每次状态变化后推送裸 TVPlayState 文本帧。
 * 播放状态在内存中，由命令计算得出；云端中转（CloudRelayStub）也通过 apply 驱动它。
 */

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class TvDeviceStub(val deviceId: String = "tv-0001", val name: String = "客厅电视") {

    /** 电视播放队列里的一首歌，字段同 App 的 Music */
    data class Track(
        val id: Int, val title: String, val artist: String, val album: String?, val album_id: Int?,
        val duration: Int, val cover: String, val url: String, val play_count: Int = 0
    )

    private val gson = Gson()
    private var http: HttpServer? = null
    private var ws: ServerSocket? = null
    private val wsClients = CopyOnWriteArrayList<Socket>()
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val pusher = Executors.newSingleThreadExecutor { Thread(it, "tv-stub-push").apply { isDaemon = true } }

    private var queue = seedQueue()
    private var index = 0
    @Volatile var playing = true; private set
    @Volatile var position = 0L; private set
    @Volatile var mode = "LOOP"; private set
    val currentTitle: String? get() = synchronized(this) { queue.getOrNull(index)?.title }

    val httpPort: Int get() = http!!.address.port
    val wsPort: Int get() = ws!!.localPort

    fun start(httpPort: Int = 8888, wsPort: Int = 8889) {
        val loopback = InetAddress.getLoopbackAddress()
        http = HttpServer.create(InetSocketAddress(loopback, httpPort), 0).apply {
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            start()
        }
        ws = ServerSocket(wsPort, 50, loopback)
        thread(isDaemon = true, name = "tv-stub-ws") {
            while (ws?.isClosed == false) {
                val s = try { ws!!.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { serveWebSocket(s) }
            }
        }
    }

    fun stop() {
        http?.stop(0); ws?.close(); wsClients.forEach { runCatching { it.close() } }
    }

    /** 回到初始状态，断开所有状态 WebSocket */
    fun reset() = synchronized(this) {
        queue = seedQueue(); index = 0; playing = true; position = 0; mode = "LOOP"
        wsClients.forEach { runCatching { it.close() } }; wsClients.clear()
    }

    fun addListener(l: (String) -> Unit) = listeners.add(l)
    fun removeListener(l: (String) -> Unit) = listeners.remove(l)

    /** 当前状态，字段同 TVPlayState */
    fun stateJson(): JsonObject = synchronized(this) {
        val music = queue.getOrNull(index)
        JsonObject().apply {
            addProperty("playing", playing)
            addProperty("buffering", false)
            addProperty("position", position)
            addProperty("duration", (music?.duration ?: 0) * 1000L)
            addProperty("mode", mode)
            add("currentMusic", music?.let { gson.toJsonTree(it) })
            addProperty("playlistSize", queue.size)
            addProperty("currentIndex", index)
        }
    }

    /** 执行一条命令（HTTP 路径首段或云端 command 名），不认识的命令返回 false */
    fun apply(command: String, params: JsonObject?): Boolean {
        synchronized(this) {
            when (command) {
                "pause" -> playing = !playing
                "next" -> { index = (index + 1) % queue.size; position = 0; playing = true }
                "previous" -> { index = (index - 1 + queue.size) % queue.size; position = 0; playing = true }
                "playMusic" -> {
                    val i = queue.indexOfFirst { it.id == params?.get("musicId")?.asInt }
                    if (i < 0) return false
                    index = i; position = 0; playing = true
                }
                "playPlaylist" -> {
                    val list = params?.getAsJsonArray("musicList")?.map { gson.fromJson(it, Track::class.java) }
                    if (list.isNullOrEmpty()) return false
                    queue = list; index = (params.get("startIndex")?.asInt ?: 0).coerceIn(0, list.size - 1)
                    position = 0; playing = true
                }
                "setMode" -> mode = params?.get("mode")?.asString ?: return false
                "seek" -> position = params?.get("position")?.asLong ?: return false
                else -> return false
            }
        }
        broadcast()
        return true
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        val (code, body) = when {
            method == "GET" && path == "/health" -> 200 to """{"status":"ok","name":"$name","deviceId":"$deviceId"}"""
            method == "GET" && path == "/status" -> 200 to stateJson().toString()
            method == "POST" -> {
                val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val params = if (text.isBlank()) null else JsonParser.parseString(text).asJsonObject
                if (apply(path.split("/")[1], params)) 200 to """{"ok":true}""" else 404 to """{"ok":false}"""
            }
            else -> 404 to """{"ok":false}"""
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun broadcast() {
        val text = stateJson().toString()
        listeners.forEach { it(text) }
        pusher.execute { wsClients.forEach { s -> runCatching { StubWs.send(s, text) } } }
    }

    private fun serveWebSocket(s: Socket) {
        try {
            StubWs.acceptUpgrade(s, stateJson().toString()) ?: return s.close()
            wsClients.add(s)
            val input = s.getInputStream()
            // Incoming client frames are read as raw bytes and discarded, so a ping gets no pong
            // and a close frame gets no close frame back, whereas RFC 6455 requires both replies.
            // The socket is only dropped once the stream ends.
            while (input.read() >= 0) { /* App 不发消息；读到结束即断开 */ }
        } catch (_: Exception) {
        } finally {
            wsClients.remove(s); runCatching { s.close() }
        }
    }

    private fun seedQueue() = listOf(
        Track(9001, "电视上的晨曲", "回环乐队", "客厅专辑", 901, 180, "/media/covers/9001.jpg", "/media/audio/9001.mp3"),
        Track(9002, "电视上的午后", "回环乐队", "客厅专辑", 901, 200, "/media/covers/9002.jpg", "/media/audio/9002.mp3"),
        Track(9003, "电视上的晚风", "回环乐队", "客厅专辑", 901, 220, "/media/covers/9003.jpg", "/media/audio/9003.mp3")
    )
}

/** 替身用的最小 WebSocket 工具：手写握手与帧（服务端帧不加掩码，按 RFC 6455） */
internal object StubWs {
    /** 读取升级请求并回 101（[first] 不为空时这一帧紧跟在响应后、同一次写出），返回请求行；不是升级请求时返回 null */
    fun acceptUpgrade(s: Socket, first: String? = null): String? {
        val input = s.getInputStream()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return null
            head.append(b.toChar())
        }
        val key = head.lines().firstOrNull { it.startsWith("Sec-WebSocket-Key:", true) }
            ?.substringAfter(':')?.trim() ?: return null
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
        )
        write(s.getOutputStream(), ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray() + (first?.let(::frame) ?: ByteArray(0)))
        return head.lineSequence().first()
    }

    /** 发几个完整文本帧（一次写出） */
    fun send(s: Socket, vararg texts: String) {
        synchronized(s) { write(s.getOutputStream(), texts.map(::frame).reduce(ByteArray::plus)) }
    }

    private fun frame(text: String): ByteArray {
        val payload = text.toByteArray(Charsets.UTF_8)
        val header = if (payload.size <= 125) byteArrayOf(0x81.toByte(), payload.size.toByte())
        else byteArrayOf(0x81.toByte(), 126, (payload.size shr 8).toByte(), payload.size.toByte())
        return header + payload
    }

    private fun write(out: OutputStream, bytes: ByteArray) { out.write(bytes); out.flush() }

    /** 读一个客户端帧，返回 opcode 与文本；流结束或帧未加掩码（RFC 6455 要求服务端断开）返回 null */
    fun read(input: InputStream): Pair<Int, String>? {
        val b0 = input.read(); val b1 = input.read()
        if (b0 < 0 || b1 < 0) return null
        var len = (b1 and 0x7F).toLong()
        if (len == 126L) len = readN(input, 2)
        else if (len == 127L) len = readN(input, 8)
        val mask = if (b1 and 0x80 != 0) input.readNBytes(4) else return null
        val payload = input.readNBytes(len.toInt())
        if (payload.size < len) return null
        for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        // The FIN bit in b0 is never checked, so a fragmented message is returned piece by piece
        // with its raw opcode rather than reassembled as RFC 6455 describes.
        return (b0 and 0x0F) to String(payload, Charsets.UTF_8)
    }

    private fun readN(input: InputStream, n: Int): Long =
        input.readNBytes(n).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
}
