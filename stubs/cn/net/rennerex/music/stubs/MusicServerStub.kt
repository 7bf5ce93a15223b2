// 替身：代替音乐后端服务器（HTTP JSON API、媒体文件、更新 APK、通知 WebSocket），只监听 127.0.0.1。
package cn.net.rennerex.music.stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * 音乐后端替身：接口路径、信封 {code,message,data} 和规则见 README 的“替身”一节。
 * 状态在内存里，[reset] 回到种子目录；测试用的小方法代替真实的第三方（电视端、发版）。
 */
class MusicServerStub(private val seedFile: File = File("stubs/seed-catalogue.json")) {
    internal val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    internal val lock = Any()
    private val seedText by lazy { seedFile.readText() }
    internal var state = newState()
    private var http: HttpServer? = null
    private val ws = NotificationWsStub { token -> synchronized(lock) { state.userByToken(token)?.id } }
    @Volatile private var down = false
    /** access token 的有效期（秒），即登录返回的 expiresIn。 */
    @Volatile var tokenTtlSeconds = 3600
    private val log = CopyOnWriteArrayList<String>()
    /** 收到的 API 请求，形如 "GET /api/home 200"，[reset] 时清空。 */
    val requests: List<String> get() = log.toList()

    val baseUrl: String get() = "http://127.0.0.1:${http!!.address.port}"
    val notificationWsUrl: String get() = "ws://127.0.0.1:${ws.port}/ws/tv"

    private fun newState() = MusicStubState(gson.fromJson(seedText, StubSeed::class.java))

    fun start(port: Int = 0, wsPort: Int = 0) {
        if (http != null) return
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "music-stub-http").apply { isDaemon = true } }
            start()
        }
        ws.start(wsPort)
    }

    fun stop() {
        http?.stop(0)
        http = null
        ws.stop()
    }

    /** 回到种子状态：令牌、评论、收藏、历史、上传全部清空，通知连接断开。 */
    fun reset() {
        synchronized(lock) { state = newState() }
        down = false
        tokenTtlSeconds = 3600
        log.clear()
        ws.closeAll()
    }

    /** true 时每个 /api/ 请求都答 HTTP 503（用于错误状态）。 */
    fun setDown(down: Boolean) { this.down = down }

    /** 电视端申请扫码登录码（6 位数字）。 */
    fun createQrLoginCode(deviceName: String = "客厅电视", deviceType: String = "tv", expireSeconds: Int = 300): String =
        synchronized(lock) {
            var code: String
            do code = (100000 + (Math.random() * 900000).toInt()).toString() while (code in state.qrCodes)
            state.qrCodes[code] = StubQrCode(code, deviceName, deviceType, MusicStubState.now() + expireSeconds * 1000L)
            code
        }

    fun expireQrCode(code: String) = synchronized(lock) { state.qrCodes[code]?.expiresAt = 0L }

    /** 电视端登记一个连接码。 */
    fun registerConnectionCode(code: String, deviceId: String, deviceName: String) =
        synchronized(lock) { state.connectionCodes[code] = deviceId to deviceName }

    /** 发布新版本（APK 由替身生成，在 /media/apk/ 下提供）。 */
    fun publishVersion(versionCode: Int, versionName: String, updateLog: String = "修复已知问题", forceUpdate: Boolean = false) =
        synchronized(lock) { state.appVersion = StubAppVersion(versionCode, versionName, updateLog, forceUpdate) }

    fun userByName(name: String): StubUser? = synchronized(lock) { state.users.firstOrNull { it.username == name } }

    /** 该用户的 App 是否已连上通知 WebSocket 并通过认证（之后的回复才会推送到）。 */
    fun notificationConnected(username: String): Boolean = userByName(username)?.let { ws.isAuthenticated(it.id) } ?: false

    /** 在锁内读状态，供断言用，例如 `server.read { song(1)!!.play_count }`。 */
    fun <T> read(block: MusicStubState.() -> T): T = synchronized(lock) { state.block() }

    internal fun push(userId: Int, message: Map<String, Any?>) = ws.push(userId, gson.toJson(message))

    // ---- HTTP ----
    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (path.startsWith("/api/")) {
                val body = ex.requestBody.readBytes()
                val (status, json) = if (down) 503 to envelope(503, "服务暂不可用", null) else route(ex, path, body)
                log.add("${ex.requestMethod} $path $status")
                send(ex, status, "application/json; charset=utf-8", json.toByteArray())
            } else {
                val media = synchronized(lock) { media(path) }
                if (media == null) send(ex, 404, "application/json; charset=utf-8", envelope(404, "文件不存在", null).toByteArray())
                else sendRange(ex, media)
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, "application/json; charset=utf-8", envelope(500, "服务器内部错误: $e", null).toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, path: String, body: ByteArray): Pair<Int, String> {
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        for (r in musicRoutes) {
            val m = (if (r.method == ex.requestMethod) r.path.matchEntire(path) else null) ?: continue
            val call = StubCall(this, m, query, ex.requestHeaders.getFirst("Authorization"), ex.requestHeaders.getFirst("Content-Type"), body)
            return try {
                200 to envelope(200, "success", synchronized(lock) { r.handler(call) })
            } catch (e: ApiFail) {
                200 to envelope(e.code, e.message, null)
            } catch (e: Unauthorized) {
                401 to envelope(401, "登录已过期，请重新登录", null)
            }
        }
        return 404 to envelope(404, "接口不存在: $path", null)
    }

    private fun envelope(code: Int, message: String, data: Any?) =
        gson.toJson(linkedMapOf("code" to code, "message" to message, "data" to data))

    private fun media(path: String): StubMedia? {
        Regex("/media/audio/(\\d+)").matchEntire(path)?.let { m ->
            return state.song(m.groupValues[1].toInt())?.let { StubMedia("audio/wav", StubMediaBytes.wav(it.duration, it.id)) }
        }
        Regex("/media/covers/([\\w-]+)").matchEntire(path)?.let { return StubMedia("image/png", StubMediaBytes.png(it.groupValues[1])) }
        Regex("/media/apk/yunneng-(\\d+)\\.apk").matchEntire(path)?.let { m ->
            val v = state.appVersion
            return if (m.groupValues[1] == v.versionCode.toString())
                StubMedia("application/vnd.android.package-archive", StubMediaBytes.apk(v.versionCode, v.versionName)) else null
        }
        return state.uploads[path]
    }

    /** 整个文件（200）或 Range 指定的一段（206），都带 Content-Length。 */
    private fun sendRange(ex: HttpExchange, media: StubMedia) {
        val total = media.bytes.size
        var start = 0
        var end = total - 1
        var status = 200
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        Regex("bytes=(\\d*)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range")?.trim() ?: "")?.let { m ->
            val (a, b) = m.destructured
            if (a.isEmpty()) start = (total - (b.toIntOrNull() ?: 0)).coerceAtLeast(0)
            else { start = a.toInt(); if (b.isNotEmpty()) end = minOf(b.toInt(), total - 1) }
            if (start >= total || start > end) {
                ex.responseHeaders.set("Content-Range", "bytes */$total")
                return send(ex, 416, media.contentType, ByteArray(0))
            }
            status = 206
            ex.responseHeaders.set("Content-Range", "bytes $start-$end/$total")
        }
        send(ex, status, media.contentType, media.bytes.copyOfRange(start, end + 1))
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", bytes.size.toString())
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }
}

/** 单独启动：`main [HTTP端口] [WebSocket端口]`（默认 8080、8081），在项目根目录运行（读 stubs/seed-catalogue.json）。 */
fun main(args: Array<String>) {
    val stub = MusicServerStub()
    stub.start(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toInt() ?: 8081)
    println("音乐后端替身: ${stub.baseUrl}")
    println("通知 WebSocket: ${stub.notificationWsUrl}")
    println("用户: alice/alice123, bob/bob123；Ctrl+C 结束")
    Thread.currentThread().join()
}
