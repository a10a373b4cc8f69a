/*
 * Stand-in for the washing-machine service (userapi.qiekj.com, LifeServiceApi's
 * "life_washing_base_url"): POST /appointNew/near/newMachines lists the machines of one type near a
 * shop, page by page, for a user token sent in the form and as Authorization. One HttpServer on
 * 127.0.0.1 (port 0). Tokens, shops' machines and how long each runs from the server's start come
 * from a seed (stubs/servers/seeds/washing.json); a machine's state (1 idle, 2 running until its
 * end time, 3 out of order) is computed from the clock at each request. An unknown token gets
 * {code: 401}.
 */
package com.cyrovio.schedule.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class WashingServer(private val seed: JSONObject, private val startedAt: LocalDateTime = LocalDateTime.now()) {

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Requests seen, "METHOD path", for tests that check what the app asked for. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun start(): WashingServer {
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { send(ex, 500, it.toString()) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    private fun parseForm(s: String): Map<String, String> = s.split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun send(ex: HttpExchange, status: Int, body: String) {
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun reply(ex: HttpExchange, code: Int, msg: String, data: Any? = null) =
        send(ex, 200, JSONObject().put("code", code).put("msg", msg).put("data", data ?: JSONObject.NULL).toString())

    private fun handle(ex: HttpExchange) {
        requests += "${ex.requestMethod} ${ex.requestURI.path}"
        val p = parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        if (ex.requestURI.path != "/appointNew/near/newMachines") return send(ex, 404, "{}")
        val token = p["token"].orEmpty()
        val tokens = seed.optJSONArray("tokens").objs().map { it.getString("token") }
        if (token.isEmpty() || token !in tokens || ex.requestHeaders.getFirst("Authorization") != token) {
            return reply(ex, 401, "登录已失效，请重新登录")
        }
        val shopId = p["shopId"].orEmpty()
        val type = p["machineTypeId"].orEmpty()
        val size = (p["pageSize"]?.toIntOrNull() ?: 20).coerceAtLeast(1)
        val page = (p["goodsPage"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val machines = seed.optJSONArray("machines").objs().filter { it.getString("shopId") == shopId && it.getString("type") == type }
        val now = LocalDateTime.now()
        val items = machines.drop((page - 1) * size).take(size).map { m ->
            val end = startedAt.plusMinutes(m.optLong("runsMinutes", 0))
            val status = when {
                m.optBoolean("broken") -> 3
                end.isAfter(now) -> 2
                else -> 1
            }
            JSONObject().put("goodsId", m.getInt("goodsId")).put("goodsName", m.getString("name"))
                .put("deviceWorkStatus", status).put("isReserve", if (m.optBoolean("reservable")) 1 else 0)
                .put("endUseTimeValue", if (status == 2) end.format(DateTimeFormatter.ofPattern("HH:mm")) else "")
        }
        val pages = (machines.size + size - 1) / size
        reply(ex, 0, "成功", JSONObject().put("items", JSONArray(items)).put("goodsPage", pages))
    }

    companion object {
        fun fromSeedFile(path: String = System.getProperty("washing.seed", "stubs/servers/seeds/washing.json")): WashingServer =
            WashingServer(JSONObject(File(path).readText()))
    }
}
