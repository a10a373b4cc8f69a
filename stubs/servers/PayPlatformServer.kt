/*
 * Stand-in for the campus payment platform (pay.ahut.edu.cn, LifeServiceApi's "life_pay_base_url"):
 * its sign-in (/Account/Login, /Account/VerifyCode, /Account/LoginService) and the campus card,
 * dormitory electricity, order and transaction services, all form POSTs answered as
 * {Code, Msg, Data}. One HttpServer on 127.0.0.1 (port 0). Accounts, buildings and rooms with their
 * meters, orders and transactions come from a seed (stubs/servers/seeds/pay.json); every answer is
 * computed from that state. The sign-in is a plain stand-in: it knows the seeded accounts and issues
 * a session; the password arrives RSA-encrypted with the public key the app holds (the private key
 * is the platform's), so only its form is checked. After captchaAfterFailures failed logins from one
 * client, a login needs the code of the captcha image last shown to its session. A session idle for longer than the seed's
 * sessionMinutes (or ended by expireSessions()) is answered with Code 10001.
 */
package com.cyrovio.schedule.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.random.Random

class PayPlatformServer(private val seed: JSONObject) {

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private class Session(var account: String? = null, var captcha: String? = null, var lastUsed: Long = System.currentTimeMillis())

    private val sessions = ConcurrentHashMap<String, Session>()
    private val failures = ConcurrentHashMap<String, Int>()   // client address -> failed logins
    private val sessionMillis = seed.optLong("sessionMinutes", 30) * 60_000
    private val captchaAfter = seed.optInt("captchaAfterFailures", 3)

    /** Requests seen, "METHOD path", for tests that check what the app asked for. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** The captcha each session was last shown (also printed to the log), as a user reads it off the image. */
    fun captchaOf(sessionId: String): String? = sessions[sessionId]?.captcha
    fun lastCaptcha(): String? = sessions.values.filter { it.captcha != null }.maxByOrNull { it.lastUsed }?.captcha

    /** Ends every signed-in session, as the platform does after its idle timeout. */
    fun expireSessions() = sessions.values.forEach { it.account = null }

    fun start(): PayPlatformServer {
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { send(ex, 500, "text/plain", it.toString()) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
    private fun account(id: String) = seed.optJSONArray("accounts").objs().firstOrNull { it.getString("account") == id }

    private fun parseForm(s: String): Map<String, String> = s.split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray, headers: Map<String, String> = emptyMap()) {
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) } else ex.close()
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: String, headers: Map<String, String> = emptyMap()) =
        send(ex, status, type, body.toByteArray(), headers)

    private fun reply(ex: HttpExchange, code: Int, msg: String, data: Any? = null, headers: Map<String, String> = emptyMap()) =
        send(ex, 200, "application/json; charset=utf-8", JSONObject().put("Code", code).put("Msg", msg).put("Data", data ?: JSONObject.NULL).toString(), headers)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests += "${ex.requestMethod} $path"
        val params = parseForm(ex.requestURI.rawQuery.orEmpty()) + parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val cookie = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter("=")
        // A request without a known session cookie gets a new anonymous session.
        val sid = cookie?.takeIf { sessions.containsKey(it) } ?: UUID.randomUUID().toString().also { sessions[it] = Session() }
        val setCookie = if (sid != cookie) mapOf("Set-Cookie" to "$COOKIE=$sid; Path=/; HttpOnly") else emptyMap()
        val session = sessions.getValue(sid)
        val now = System.currentTimeMillis()
        if (session.account != null && now - session.lastUsed > sessionMillis) session.account = null
        session.lastUsed = now
        when (path) {
            "/Account/Login" -> send(ex, 200, "text/html; charset=utf-8", "<html><body><form id=\"login\"></form></body></html>", setCookie)
            "/Account/VerifyCode" -> {
                val code = (1..4).map { Random.nextInt(10) }.joinToString("")
                session.captcha = code
                println("[pay stand-in] captcha for session $sid: $code")
                send(ex, 200, "image/png", captchaImage(code), setCookie)
            }
            "/Account/LoginService" -> login(ex, session, params, setCookie)
            else -> {
                val acc = session.account?.let { account(it) }
                    ?: return reply(ex, CODE_EXPIRED, "登录已过期，请重新登录", headers = setCookie)
                service(ex, path, acc, params)
            }
        }
    }

    private fun login(ex: HttpExchange, session: Session, p: Map<String, String>, h: Map<String, String>) {
        val user = p["username"].orEmpty().trim()
        val pwd = p["pwd"].orEmpty()
        if (user.isEmpty()) return reply(ex, 1, "请输入账号", headers = h)
        if (pwd.isEmpty()) return reply(ex, 1, "请输入密码", headers = h)
        val client = ex.remoteAddress.address.hostAddress
        val failed = failures[client] ?: 0
        if (failed >= captchaAfter) {
            val vcode = p["vcode"].orEmpty()
            if (vcode.isEmpty()) return reply(ex, 1, "请输入验证码", headers = h)
            if (vcode != session.captcha) return reply(ex, 1, "验证码错误", headers = h).also { session.captcha = null }
        }
        // RSA-2048 ciphertext of the Base64 password: 256 bytes.
        val cipher = runCatching { Base64.getDecoder().decode(pwd) }.getOrNull()
        if (account(user) == null || cipher == null || cipher.size != 256) {
            failures[client] = failed + 1
            return reply(ex, 1, "账号或密码错误", headers = h)
        }
        failures.remove(client)
        session.account = user
        session.captcha = null
        reply(ex, 0, "登录成功", headers = h)
    }

    private fun service(ex: HttpExchange, path: String, acc: JSONObject, p: Map<String, String>) {
        when (path) {
            "/Charge/GetYKTChargeInfoService" -> reply(
                ex, 0, "", JSONObject().put("Balance", acc.optDouble("balance")).put("UngetBalance", acc.optDouble("ungetBalance"))
                    .put("ChargeTargetName", acc.optString("name")).put("ChargeUser", acc.getString("account")),
            )
            "/Charge/GetAHUTLDSelectService" -> {
                val list = buildings(p["xiaoqu"].orEmpty()).map { JSONObject().put("Id", it.getString("id")).put("Name", it.getString("name")) }
                reply(ex, 0, "", JSONArray(list))
            }
            "/Charge/GetIMS_AHUTService" -> {
                val building = buildings(p["xiaoqu"].orEmpty()).firstOrNull { it.getString("id") == p["ld_Id"] }
                val room = building?.optJSONObject("rooms")?.optJSONObject(p["Room_No"].orEmpty().trim())
                val meter = room?.optJSONObject(if (p["etype"] == "K") "aircon" else "room")
                    ?: return reply(ex, CODE_ROOM_NOT_FOUND, if (room == null) "房间不存在" else "该房间没有空调电表")
                val all = meter.getDouble("all")
                val used = meter.getDouble("used")
                reply(ex, 0, "", JSONObject().put("AllAmp", all).put("UsedAmp", used).put("RemainAmp", Math.round((all - used) * 100) / 100.0))
            }
            "/FE/OrderListService" -> {
                val type = p["orderType"].orEmpty()
                val rows = acc.optJSONArray("orders").objs().filter { type.isEmpty() || it.optString("type") == type }
                val size = p["pageSize"]?.toIntOrNull() ?: 20
                val index = p["pageIndex"]?.toIntOrNull() ?: 0
                val page = rows.drop(index * size).take(size).map { o ->
                    val amt = o.getDouble("amount")
                    val paid = o.optDouble("paid", 0.0)
                    JSONObject().put("FeeItemName", o.getString("item")).put("IntervalName", o.optString("interval"))
                        .put("Amt", amt).put("CAmt", paid).put("DAmt", o.optDouble("discount", 0.0))
                        .put("LAmt", Math.round((amt - paid - o.optDouble("discount", 0.0)) * 100) / 100.0)
                        .put("IsFirstPay", paid == 0.0)
                }
                reply(ex, 0, "", JSONObject().put("Total", rows.size).put("Rows", JSONArray(page)))
            }
            "/UPay/GetTransactionService" -> {
                val size = p["pageSize"]?.toIntOrNull() ?: 20
                val index = (p["pageIndex"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
                val rows = acc.optJSONArray("transactions").objs().sortedByDescending { it.getString("time") }
                val page = rows.drop((index - 1) * size).take(size).map { t ->
                    val amt = t.getDouble("amount")
                    JSONObject().put("DateStr", t.getString("time").substringBefore(" ")).put("TradeAmt", amt)
                        .put("TradeAmt2", (if (amt > 0) "+" else "") + String.format("%.2f", amt)).put("TradeTitle", t.getString("title"))
                        .put("OrderNo", t.getString("orderNo")).put("OrderDate", t.getString("time"))
                }
                reply(ex, 0, "", JSONArray(page))
            }
            else -> send(ex, 404, "text/plain", "not found")
        }
    }

    private fun buildings(campus: String) = seed.optJSONObject("campuses")?.optJSONArray(campus).objs()

    private fun captchaImage(code: String): ByteArray {
        val img = BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, 80, 30)
        g.color = Color.DARK_GRAY; g.font = Font(Font.MONOSPACED, Font.BOLD, 22)
        g.drawString(code, 8, 23)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    companion object {
        const val COOKIE = "ASP.NET_SessionId"
        const val CODE_EXPIRED = 10001
        const val CODE_ROOM_NOT_FOUND = -2

        fun fromSeedFile(path: String = System.getProperty("pay.seed", "stubs/servers/seeds/pay.json")): PayPlatformServer =
            PayPlatformServer(JSONObject(File(path).readText()))
    }
}
