/*
 * Runs a loopback WebSocket relay: start() opens the socket and a daemon thread accepts
 * connections, each served on its own thread with a single-thread executor that keeps its outgoing
 * writes in order. Each connection adds one listener per subscribed device and removes them all
 * when it ends; register() must run before clients name a device.
 */
package cn.net.rennerex.music.stubs

/*
 * 替身：云端遥控中转（云端 WebSocket 服务），代替 TVRemoteController.cloudWsUrl 指向的云端服务。
 * 只监听 127.0.0.1，握手路径为 /。客户端发 {"type":"subscribe_device","deviceId":X}（X 为 deviceId 或局域网地址）
 * 后回 {"type":"subscribed"}，并把该设备（已 register 的 TvDeviceStub）的状态以
 * {"type":"play_state_update", …TVPlayState 字段…} 推送过去；{"type":"control",…} 交给设备执行后回
 * {"type":"control_ack"}。设备不在线时回 {"type":"error"}。
 */

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class CloudRelayStub {
    private val devices = ConcurrentHashMap<String, TvDeviceStub>()
    private var server: ServerSocket? = null
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    val url: String get() = "ws://127.0.0.1:${server!!.localPort}/ws/remote"

    /** 设备上线：之后可按它的 deviceId 或局域网地址（电视替身监听回环地址）订阅与控制 */
    fun register(tv: TvDeviceStub) { devices[tv.deviceId] = tv; devices[InetAddress.getLoopbackAddress().hostAddress] = tv }

    fun start(port: Int = 0) {
        server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true, name = "relay-stub") {
            while (server?.isClosed == false) {
                val s = try { server!!.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { serve(s) }
            }
        }
    }

    fun stop() { server?.close(); reset() }

    /** 连着的客户端数 */
    val connected: Int get() = clients.size

    /** 断开所有订阅者 */
    fun reset() { clients.forEach { runCatching { it.close() } }; clients.clear() }

    private fun serve(s: Socket) {
        // 每个连接一个发送线程；一次 push 的几条消息在同一次写里发出
        val out = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
        fun push(vararg texts: String) = out.execute { runCatching { StubWs.send(s, *texts) } }
        val subscriptions = mutableMapOf<TvDeviceStub, (String) -> Unit>()
        try {
            StubWs.acceptUpgrade(s) ?: return
            clients.add(s)
            val input = s.getInputStream()
            while (true) {
                val (opcode, text) = StubWs.read(input) ?: break
                if (opcode == 8) break
                if (opcode != 1) continue
                val msg = JsonParser.parseString(text).asJsonObject
                val tv = devices[msg.get("deviceId")?.asString]
                when (msg.get("type")?.asString) {
                    "subscribe_device" -> if (tv == null) {
                        push("""{"type":"error","message":"设备不在线"}""")
                    } else {
                        if (tv !in subscriptions) {
                            val l: (String) -> Unit = { state -> push(update(state)) }
                            subscriptions[tv] = l
                            tv.addListener(l)
                        }
                        push("""{"type":"subscribed","deviceId":"${tv.deviceId}"}""", update(tv.stateJson().toString()))
                    }
                    "control" -> {
                        val command = msg.get("command")?.asString ?: ""
                        val ok = tv != null && tv.apply(command, msg.getAsJsonObject("params"))
                        push("""{"type":"control_ack","command":"$command","success":$ok}""")
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            subscriptions.forEach { (tv, l) -> tv.removeListener(l) }
            clients.remove(s); runCatching { s.close() }; out.shutdown()
        }
    }

    private fun update(state: String): String =
        JsonParser.parseString(state).asJsonObject.apply { addProperty("type", "play_state_update") }.toString()
}
