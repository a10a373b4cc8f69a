/*
 * Stand-in for the app's own backend (ServerEndpoints.apiBase): device login and heartbeat,
 * version and announcements, inbox, feedback, donations, share links, schedule-share codes,
 * dorm sign-in (login, cloud config, sign now, proxy sign with quota, email binding), points
 * (summary, check-in, email binding, invites, consume, logs) and the second-hand marketplace.
 * It runs in-process on 127.0.0.1 (port 0) with in-memory state seeded from a JSON file
 * (stubs/servers/seeds/app-backend.json); every answer is computed from that state. Email codes
 * are printed to the log instead of being mailed.
 */
package com.cyrovio.schedule.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

class AppBackendServer(seed: JSONObject, private val log: (String) -> Unit = { System.err.println("[app-backend] $it") }) {

    // ── state ──
    class User(val studentId: String, val password: String, var realName: String)
    class Device(val deviceId: String, var token: String? = null, var studentId: String? = null, var blocked: Boolean = false)
    class Announcement(val json: JSONObject) { val shown = HashMap<String, Int>() }
    class Message(val id: String, val studentId: String?, val feedbackKey: String?, val type: String, val title: String, val content: String, val time: Long, val source: String = "")
    class Feedback(val id: String, val kind: String, val fields: Map<String, String>, val images: List<Part>, val feedbackKey: String)
    class DormAccount(val studentId: String, var password: String, var name: String) {
        var email = ""; var emailNotifyEnabled = false; var autoSignEnabled = false
        var autoSignStartTime = ""; var randomDelayMinutes: Int? = null
        var lastSignStatus = ""; var lastSignMessage = ""; var lastSignSuccessAt = ""
        var cloud = false; var planName = "免费版"; var quota = 0; var freeTotal = 3
        val used = HashMap<String, Int>()   // month -> proxy signs used
    }
    class SignRecord(val studentId: String, val date: String, val time: String, val success: Boolean, val message: String, val by: String)
    class PointsAccount(val installId: String) {
        var balance = 0; var streakDays = 0; var lastCheckin: LocalDate? = null
        var email = ""; var emailBindRewarded = false; var inviteCode = ""; var invitedBy: String? = null; var invited = 0
        var exempt = false; var unlimited = false; var heartbeatCount = 0; var lastHeartbeatAt = ""
        val logs = ArrayList<JSONObject>()
    }
    class EmailCode(val code: String, val sentAt: LocalDateTime)
    class Comment(val id: String, val studentId: String, val realName: String, val content: String, val createdAt: String)
    class Post(val id: String, var fields: JSONObject, val studentId: String, val realName: String, val images: MutableList<String>, val createdAt: String) {
        var status = "active"; var bumpedAt = createdAt; var updatedAt = createdAt; var viewCount = 0; var lastBumpDay = ""
        val wants = LinkedHashSet<String>(); val favorites = LinkedHashSet<String>(); val comments = ArrayList<Comment>()
        val reports = ArrayList<String>()
    }
    class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
        val text: String get() = String(bytes, Charsets.UTF_8)
    }

    val users = LinkedHashMap<String, User>()
    val devices = LinkedHashMap<String, Device>()
    val reportedNames = LinkedHashMap<String, String>()
    val announcements = ArrayList<Announcement>()
    val messages = ArrayList<Message>()
    val feedback = ArrayList<Feedback>()
    val donations = ArrayList<JSONObject>()
    val dormAccounts = LinkedHashMap<String, DormAccount>()
    val dormSessions = LinkedHashMap<String, String>()
    val signRecords = ArrayList<SignRecord>()
    val dormEmailCodes = LinkedHashMap<String, EmailCode>()
    val points = LinkedHashMap<String, PointsAccount>()
    val pointsEmailCodes = LinkedHashMap<String, EmailCode>()
    val posts = ArrayList<Post>()
    val uploads = LinkedHashMap<String, ByteArray>()
    val scheduleShares = LinkedHashMap<String, JSONObject>()
    val clientTasks = ArrayList<JSONObject>()
    val doneTasks = LinkedHashMap<String, String>()
    var version: JSONObject = seed.optJSONObject("version") ?: JSONObject()
    var apk: ByteArray = ByteArray(0)
    var signinLock: JSONObject = seed.optJSONObject("signinLock") ?: JSONObject().put("enabled", false)
    var appSettings: JSONObject = seed.optJSONObject("appSettings") ?: JSONObject()
    var appLocked: JSONArray = seed.optJSONArray("appLocked") ?: JSONArray()
    var syncSeq: Long = seed.optLong("syncSeq", 0L)
    val dormMeta: JSONObject = seed.optJSONObject("dormMeta") ?: JSONObject()
    val pointsRules: JSONObject = seed.optJSONObject("pointsRules") ?: JSONObject()
    val featureCosts: JSONObject = seed.optJSONObject("featureCosts") ?: JSONObject()
    val shareLinks: JSONObject = seed.optJSONObject("shareLinks") ?: JSONObject()
    private val ids = AtomicInteger(1000)

    /** The server's clock (Beijing time); tests may move it. */
    var clock: () -> LocalDateTime = { LocalDateTime.now(ZoneId.of("Asia/Shanghai")) }

    init {
        seed.optJSONArray("users")?.forEachObject { u ->
            users[u.getString("studentId")] = User(u.getString("studentId"), u.optString("password"), u.optString("realName"))
        }
        seed.optJSONArray("blockedDevices")?.let { arr ->
            for (i in 0 until arr.length()) device(arr.getString(i)).blocked = true
        }
        seed.optJSONArray("announcements")?.forEachObject { announcements += Announcement(it) }
        seed.optJSONArray("messages")?.forEachObject { m ->
            messages += Message(m.getString("id"), m.optString("studentId").ifEmpty { null }, null, m.optString("type", "notice"),
                m.optString("title"), m.optString("content"), m.optLong("time", System.currentTimeMillis()), m.optString("source"))
        }
        seed.optJSONArray("dormAccounts")?.forEachObject { a ->
            dormAccounts[a.getString("studentId")] = DormAccount(a.getString("studentId"), a.optString("password"), a.optString("name")).apply {
                email = a.optString("email"); planName = a.optString("planName", planName)
                quota = a.optInt("quota", quota); freeTotal = a.optInt("freeTotal", freeTotal)
            }
        }
        seed.optJSONArray("clientTasks")?.forEachObject { clientTasks += it }
        seed.optJSONArray("pointsAccounts")?.forEachObject { p ->
            account(p.getString("installId")).apply {
                balance = p.optInt("balance"); exempt = p.optBoolean("exempt"); unlimited = p.optBoolean("unlimited")
            }
        }
        // The served APK: a zip whose size the seed gives, so downloads have real bytes to resume.
        apk = ByteArray(version.optInt("apkSize", 4096)) { (it * 31 % 251).toByte() }.also { it[0] = 'P'.code.toByte(); it[1] = 'K'.code.toByte() }
    }

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): AppBackendServer {
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        log("listening on $baseUrl")
        return this
    }

    fun stop() = server.stop(0)

    // ── plumbing ──
    class Req(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray, val contentType: String) {
        val json: JSONObject by lazy { runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrDefault(JSONObject()) }
        fun header(name: String) = headers[name.lowercase()].orEmpty()
        fun param(name: String) = query[name].orEmpty()
        val parts: List<Part> by lazy { parseMultipart(body, contentType) }
        fun field(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }?.text.orEmpty()
    }
    class Resp(val status: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun ok(vararg pairs: Pair<String, Any?>) = reply(200, true, "", *pairs)
    private fun fail(status: Int, message: String, vararg pairs: Pair<String, Any?>) = reply(status, false, message, *pairs)
    private fun reply(status: Int, success: Boolean, message: String, vararg pairs: Pair<String, Any?>): Resp {
        val o = JSONObject().put("success", success).put("message", message)
        pairs.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) }
        return Resp(status, o.toString().toByteArray())
    }

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val uri = ex.requestURI
            val query = (uri.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
                val (k, v) = it.split('=', limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            val req = Req(ex.requestMethod.uppercase(), uri.path, query, headers, ex.requestBody.readBytes(), headers["content-type"].orEmpty())
            synchronized(this) { route(req) }
        } catch (e: Exception) {
            log("error: $e")
            Resp(500, JSONObject().put("success", false).put("message", "服务器错误：${e.message}").toString().toByteArray())
        }
        ex.responseHeaders.add("Content-Type", resp.type)
        ex.sendResponseHeaders(resp.status, if (resp.bytes.isEmpty()) -1 else resp.bytes.size.toLong())
        if (resp.bytes.isNotEmpty()) ex.responseBody.use { it.write(resp.bytes) } else ex.close()
    }

    private fun route(r: Req): Resp {
        val p = r.path.trimEnd('/')
        val seg = p.split('/').filter { it.isNotEmpty() }
        return when {
            p == "/api/auth/login" -> authLogin(r)
            p == "/api/auth/auto" -> authAuto(r)
            p == "/api/client/heartbeat" -> heartbeat(r)
            p == "/api/version" -> version(r)
            p.startsWith("/downloads/") -> Resp(200, apk, "application/vnd.android.package-archive")
            p == "/api/announcements" -> announcementList(r)
            p == "/api/announcements/report" -> announcementReport(r)
            p == "/api/messages" -> inbox(r)
            p == "/api/signin-lock" -> Resp(200, JSONObject(signinLock.toString()).put("success", true).toString().toByteArray())
            p == "/api/app-settings" -> ok("settings" to appSettings, "locked" to appLocked)
            p == "/api/sync-command" -> ok("seq" to syncSeq)
            p == "/api/client-tasks" -> tasks(r)
            p == "/api/client-tasks/report" -> taskReport(r)
            p == "/api/user/report-name" -> reportName(r)
            p.startsWith("/api/public/dorm-sign/") -> dormSign(r, p.removePrefix("/api/public/dorm-sign/"))
            p == "/api/feedback" || p == "/api/feedback/unbind" -> feedback(r, if (p.endsWith("unbind")) "unbind" else "feedback")
            p == "/api/donate/report" -> donate(r)
            p == "/api/public/share-links" -> shareLinks()
            p == "/api/public/schedule-share" -> scheduleShareCreate(r)
            p.startsWith("/api/public/schedule-share/") -> scheduleShareFetch(seg.last())
            p.startsWith("/api/points/") -> points(r, p.removePrefix("/api/points/"))
            p.startsWith("/api/public/marketplace/posts") -> marketplace(r, seg.drop(4))
            p.startsWith("/uploads/marketplace/") -> uploads[seg.last()]?.let { Resp(200, it, "image/jpeg") } ?: fail(404, "图片不存在")
            seg.size == 2 && seg[0] == "m" -> sharePage(seg[1])
            else -> fail(404, "未知接口 ${r.method} $p")
        }
    }

    // ── devices ──
    private fun device(id: String) = devices.getOrPut(id) { Device(id) }
    private fun newToken(prefix: String) = prefix + "-" + (1..24).map { "abcdef0123456789"[Random.nextInt(16)] }.joinToString("")

    private fun authLogin(r: Req): Resp {
        val sid = r.json.optString("studentId").trim()
        val user = users[sid]
        if (user == null || user.password != r.json.optString("password")) return fail(401, "学号或密码错误", "code" to "BAD_CREDENTIALS")
        val d = device(r.json.optString("deviceId"))
        if (d.blocked) return fail(403, "本机已被停用", "code" to "DEVICE_BLOCKED")
        val bound = d.studentId
        if (bound != null && bound != sid) return fail(409, "本机已绑定其他学号", "code" to "DEVICE_BOUND", "boundStudentId" to bound)
        d.studentId = sid
        d.token = newToken("tok")
        return ok("deviceToken" to d.token, "realName" to user.realName)
    }

    private fun authAuto(r: Req): Resp {
        val token = r.json.optString("deviceToken")
        val sid = r.json.optString("studentId").trim()
        val d = device(r.json.optString("deviceId"))
        if (d.blocked) return fail(403, "本机已被停用")
        val owner = devices.values.firstOrNull { it.token == token && token.isNotEmpty() }
        if (owner != null) {
            if (sid.isNotEmpty() && owner.studentId != null && owner.studentId != sid) return fail(403, "学号不匹配")
            if (owner.studentId == null && sid.isNotEmpty()) owner.studentId = sid
            return ok("realName" to realNameOf(owner.studentId, r.json.optString("clientRealName")))
        }
        if (sid.isEmpty() || token.isEmpty()) return fail(401, "设备令牌无效")
        if (d.studentId != null && d.studentId != sid) return fail(403, "学号不匹配")
        d.token = token; d.studentId = sid
        return reply(200, true, "已登记", "realName" to realNameOf(sid, r.json.optString("clientRealName")))
    }

    private fun realNameOf(sid: String?, fallback: String) = users[sid]?.realName ?: reportedNames[sid] ?: fallback

    private fun heartbeat(r: Req): Resp {
        val d = device(r.json.optString("deviceId"))
        return if (d.blocked) reply(200, true, "本机已被停用", "blocked" to true) else reply(200, true, "ok", "blocked" to false)
    }

    private fun version(r: Req): Resp {
        val code = version.optInt("versionCode")
        if (code <= 0) return fail(404, "暂无版本")
        val clientCode = r.param("versionCode").toIntOrNull() ?: 0
        val force = version.optBoolean("forceUpdate") || clientCode < version.optInt("minVersionCode", 0)
        return reply(200, true, version.optString("message"), "versionCode" to code, "versionName" to version.optString("versionName"),
            "forceUpdate" to force, "title" to version.optString("title"), "updateUrl" to "$baseUrl/downloads/app-$code.apk")
    }

    private fun announcementList(r: Req): Resp {
        val sid = r.param("studentId")
        val arr = JSONArray()
        announcements.filter { a ->
            val only = a.json.optJSONArray("studentIds")
            only == null || (0 until only.length()).any { only.optString(it) == sid }
        }.forEach { a -> arr.put(JSONObject(a.json.toString()).apply { remove("studentIds") }) }
        return ok("announcements" to arr)
    }

    private fun announcementReport(r: Req): Resp {
        val a = announcements.firstOrNull { it.json.optString("id") == r.json.optString("announcementId") }
            ?: return fail(404, "公告不存在", "code" to "ANNOUNCEMENT_NOT_FOUND")
        a.shown[r.json.optString("installId")] = r.json.optInt("count")
        return ok()
    }

    private fun inbox(r: Req): Resp {
        val sid = r.param("studentId")
        val key = r.header("X-Feedback-Key")
        val arr = JSONArray()
        messages.filter { (it.studentId == null && it.feedbackKey == null) || (sid.isNotEmpty() && it.studentId == sid) || (key.isNotEmpty() && it.feedbackKey == key) }
            .forEach { m ->
                arr.put(JSONObject().put("id", m.id).put("type", m.type).put("title", m.title).put("content", m.content)
                    .put("time", m.time).put("source", m.source))
            }
        return ok("messages" to arr)
    }

    private fun tasks(r: Req): Resp {
        val deviceId = r.param("deviceId")
        val arr = JSONArray()
        clientTasks.filter { doneTasks["${it.optString("id")}|$deviceId"] == null }.forEach { arr.put(it) }
        return ok("tasks" to arr)
    }

    private fun taskReport(r: Req): Resp {
        val id = r.json.optString("taskId")
        if (clientTasks.none { it.optString("id") == id }) return fail(404, "任务不存在")
        doneTasks["$id|${r.json.optString("deviceId")}"] = r.json.optString("result")
        return ok()
    }

    private fun reportName(r: Req): Resp {
        val sid = r.json.optString("studentId"); val name = r.json.optString("realName").trim()
        if (sid.isEmpty() || name.isEmpty()) return fail(400, "参数缺失")
        reportedNames[sid] = name
        return ok()
    }

    // ── feedback, donations, sharing ──
    private fun feedback(r: Req, kind: String): Resp {
        val fields = r.parts.filter { it.fileName == null }.associate { it.name to it.text }
        val images = r.parts.filter { it.fileName != null }
        if (kind == "feedback" && fields["content"].isNullOrBlank()) return fail(400, "反馈内容不能为空")
        if (kind == "unbind" && fields["studentId"].isNullOrBlank()) return fail(400, "请填写要解绑的学号")
        val id = "fb-" + ids.incrementAndGet()
        val key = r.header("X-Feedback-Key")
        feedback += Feedback(id, kind, fields, images, key)
        log("feedback $id ($kind) from ${fields["studentId"]}: ${fields["content"]} with ${images.size} image(s)")
        // The receipt lands in the sender's inbox, matched by the feedback key.
        messages += Message("msg-$id", null, key.ifEmpty { null }, "reply", if (kind == "unbind") "解绑申请已收到" else "反馈已收到",
            "我们已收到你的${if (kind == "unbind") "解绑申请" else "反馈"}（编号 $id），处理后会在这里回复。", System.currentTimeMillis())
        return reply(200, true, "提交成功", "id" to id)
    }

    private fun donate(r: Req): Resp {
        val amount = r.json.optDouble("amount", 0.0)
        if (amount.isNaN() || amount <= 0) return fail(400, "金额无效")
        donations += JSONObject(r.json.toString()).put("receivedAt", clock().toString())
        return ok()
    }

    private fun shareLinks(): Resp {
        val links = JSONArray()
        val code = version.optInt("versionCode")
        if (code > 0) links.put(JSONObject().put("id", "server-direct").put("label", "服务器直链下载").put("url", "$baseUrl/downloads/app-$code.apk").put("password", "").put("note", "自家服务器直连"))
        shareLinks.optJSONArray("links")?.forEachObject { links.put(it) }
        if (links.length() == 0) return fail(404, "暂无分享链接")
        val data = JSONObject(shareLinks.toString()).put("links", links).put("appId", "campus-assistant")
        return ok("data" to data)
    }

    private fun scheduleShareCreate(r: Req): Resp {
        val b = r.json
        if (b.optString("shareJson").isBlank()) return fail(400, "课表内容为空")
        val existing = b.optString("existingCode")
        val code = if (existing.isNotEmpty() && scheduleShares[existing]?.optString("ownerToken") == b.optString("ownerToken")) existing
            else (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[Random.nextInt(32)] }.joinToString("")
        val owner = scheduleShares[code]?.optString("ownerToken") ?: newToken("own")
        scheduleShares[code] = JSONObject(b.toString()).put("ownerToken", owner).put("code", code)
        return ok("code" to code, "ownerToken" to owner, "shareText" to "${b.optString("nickname")}的课表（${b.optString("term")}）共享码：$code")
    }

    private fun scheduleShareFetch(code: String): Resp {
        val s = scheduleShares[code.uppercase()] ?: return fail(404, "未找到该共享码")
        return ok("share" to JSONObject().put("nickname", s.optString("nickname")).put("shareJson", s.optString("shareJson")).put("term", s.optString("term")))
    }

    // ── dorm sign ──
    private fun meta() = JSONObject(dormMeta.toString())
    private fun window(): Pair<LocalTime, LocalTime> =
        LocalTime.parse(dormMeta.optString("signWindowStart", "21:30")) to LocalTime.parse(dormMeta.optString("signWindowEnd", "23:30"))

    private fun profileJson(a: DormAccount) = JSONObject()
        .put("studentId", a.studentId).put("name", a.name).put("email", a.email)
        .put("emailNotifyEnabled", a.emailNotifyEnabled).put("autoSignEnabled", a.autoSignEnabled)
        .put("autoSignStartTime", a.autoSignStartTime).put("randomDelayMinutes", a.randomDelayMinutes ?: JSONObject.NULL)
        .put("lastSignStatus", a.lastSignStatus).put("lastSignMessage", a.lastSignMessage).put("lastSignSuccessAt", a.lastSignSuccessAt)
        .put("hasPasswordHash", a.cloud).put("cloudRunnable", a.cloud && a.autoSignEnabled)

    private fun month() = clock().toLocalDate().toString().take(7)
    private fun quotaJson(a: DormAccount): JSONObject {
        val used = a.used[month()] ?: 0
        val limit = a.quota + a.freeTotal
        return JSONObject().put("planName", a.planName).put("type", if (a.quota > 0) "paid" else "free").put("quota", limit)
            .put("usedThisMonth", used).put("remaining", (limit - used).coerceAtLeast(0)).put("month", month())
            .put("freeTotal", a.freeTotal).put("freeRemaining", (a.freeTotal - used).coerceAtLeast(0))
    }

    /** Signs [a] in now; the window and "already signed today" are decided here. */
    private fun signNow(a: DormAccount, by: String): JSONObject {
        val now = clock()
        val today = now.toLocalDate().toString()
        val (start, end) = window()
        val t = now.toLocalTime()
        val (success, message) = when {
            signRecords.any { it.studentId == a.studentId && it.date == today && it.success } -> true to "今日已签到"
            t.isBefore(start) || t.isAfter(end) -> false to "当前不在签到时间段（$start-$end）"
            else -> true to "签到成功"
        }
        val time = now.toLocalTime().withNano(0).toString()
        if (message != "今日已签到") signRecords += SignRecord(a.studentId, today, time, success, message, by)
        a.lastSignStatus = if (success) "success" else "failed"
        a.lastSignMessage = message
        if (success) a.lastSignSuccessAt = "$today $time"
        log("dorm sign ${a.studentId} by $by: $message")
        return JSONObject().put("success", success).put("message", message).put("date", today).put("time", time).put("location", "宿舍")
    }

    private fun dormSign(r: Req, action: String): Resp {
        val session = dormSessions[r.header("x-dorm-sign-session")]?.let { dormAccounts[it] }
        fun needSession(): Resp = fail(401, "会话已失效，请重新登录")
        fun ownsStudent(sid: String): Boolean {
            val tok = r.header("X-Device-Token")
            return tok.isNotEmpty() && devices.values.any { it.token == tok && it.studentId == sid }
        }
        return when (action) {
            "login" -> {
                val sid = r.json.optString("studentId").trim()
                val a = dormAccounts[sid] ?: return fail(404, "考勤系统中没有该学号")
                val pw = if (r.json.optBoolean("useDefaultPassword") && dormMeta.optBoolean("defaultPasswordEnabled"))
                    dormMeta.optString("defaultPassword") else r.json.optString("password")
                if (pw.isEmpty() || pw != a.password) return fail(401, "考勤密码错误")
                a.cloud = true
                val token = newToken("dss")
                dormSessions[token] = sid
                reply(200, true, "登录成功", "sessionToken" to token, "meta" to meta(), "profile" to profileJson(a))
            }
            "logout" -> ok()
            "meta" -> ok("meta" to meta())
            "cloud-state" -> {
                val a = dormAccounts[r.param("studentId")]
                val has = a != null && a.cloud
                ok("hasAccount" to has, "profile" to if (has) profileJson(a!!) else null, "meta" to meta())
            }
            "cloud-config" -> {
                val sid = r.json.optString("studentId")
                val a = dormAccounts[sid]?.takeIf { it.cloud } ?: return fail(404, "云端没有该账号")
                if (!ownsStudent(sid)) return fail(403, "设备未绑定该学号")
                a.autoSignEnabled = r.json.optBoolean("autoSignEnabled")
                if (r.json.has("autoSignStartTime")) a.autoSignStartTime = r.json.optString("autoSignStartTime")
                if (r.json.has("randomDelayMinutes")) a.randomDelayMinutes = r.json.optInt("randomDelayMinutes")
                if (r.json.has("emailNotifyEnabled")) a.emailNotifyEnabled = r.json.optBoolean("emailNotifyEnabled") && a.email.isNotEmpty()
                reply(200, true, "设置已保存", "meta" to meta(), "profile" to profileJson(a))
            }
            "profile" -> {
                val a = session ?: return needSession()
                if (r.method == "GET") return ok("meta" to meta(), "profile" to profileJson(a))
                val b = r.json
                val email = b.optString("email").trim()
                if (email.isNotEmpty() && !email.equals(a.email, true)) {
                    val code = dormEmailCodes[email.lowercase()]
                    if (code == null || code.code != b.optString("emailCode").trim()) return fail(400, "邮箱验证码错误")
                    dormEmailCodes.remove(email.lowercase())
                    a.email = email
                }
                a.autoSignEnabled = b.optBoolean("autoSignEnabled")
                a.emailNotifyEnabled = b.optBoolean("emailNotifyEnabled") && a.email.isNotEmpty()
                if (b.has("autoSignStartTime")) a.autoSignStartTime = b.optString("autoSignStartTime")
                if (b.has("randomDelayMinutes")) a.randomDelayMinutes = b.optInt("randomDelayMinutes")
                ok("meta" to meta(), "profile" to profileJson(a))
            }
            "sign-now" -> {
                val a = session ?: return needSession()
                val result = signNow(a, "self")
                reply(200, true, result.optString("message"), "result" to result, "meta" to meta(), "profile" to profileJson(a))
            }
            "proxy-sign" -> {
                val a = session ?: return needSession()
                val targets = r.json.optJSONArray("targets") ?: JSONArray()
                if (targets.length() == 0) return fail(400, "请添加代签对象")
                val results = JSONArray(); var okCount = 0
                for (i in 0 until targets.length()) {
                    val t = targets.getJSONObject(i)
                    val target = dormAccounts[t.optString("studentId")]
                    val q = quotaJson(a)
                    val item = JSONObject().put("studentId", t.optString("studentId")).put("name", t.optString("name"))
                    when {
                        q.optInt("remaining") <= 0 -> item.put("success", false).put("message", "本月代签额度已用完")
                        target == null -> item.put("success", false).put("message", "对方未登记考勤账号")
                        target.email.isNotEmpty() && dormEmailCodes[target.email.lowercase()]?.code != t.optString("emailCode") ->
                            item.put("success", false).put("message", "对方邮箱验证码错误")
                        else -> {
                            val res = signNow(target, a.studentId)
                            item.put("success", res.optBoolean("success")).put("message", res.optString("message"))
                            if (res.optBoolean("success")) { okCount++; a.used[month()] = (a.used[month()] ?: 0) + 1 }
                        }
                    }
                    results.put(item)
                }
                val data = JSONObject().put("results", results).put("total", results.length()).put("success", okCount).put("fail", results.length() - okCount)
                reply(200, true, "代签完成：成功 $okCount / ${results.length()}", "data" to data)
            }
            "email/send-code" -> {
                session ?: return needSession()
                val email = r.json.optString("email").trim()
                if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) return fail(400, "邮箱格式不正确")
                val code = (100000 + Random.nextInt(900000)).toString()
                dormEmailCodes[email.lowercase()] = EmailCode(code, clock())
                log("dorm-sign email code for $email: $code")
                reply(200, true, "验证码已发送至 $email")
            }
            "email/unbind" -> {
                val a = session ?: return needSession()
                if (a.email.isEmpty()) return fail(400, "尚未绑定邮箱")
                a.email = ""; a.emailNotifyEnabled = false
                reply(200, true, "邮箱已解绑")
            }
            "proxy-quota" -> {
                val a = dormAccounts[r.param("studentId")] ?: return fail(404, "没有该账号")
                val q = quotaJson(a)
                Resp(200, q.put("success", true).put("message", "").toString().toByteArray())
            }
            "proxy-targets-status" -> {
                val today = clock().toLocalDate().toString()
                val items = JSONArray()
                r.param("targets").split(',').filter { it.isNotBlank() }.take(10).forEach { sid ->
                    val a = dormAccounts[sid]
                    items.put(JSONObject().put("studentId", sid).put("hasAccount", a != null).put("name", a?.name ?: "")
                        .put("emailBound", a?.email?.isNotEmpty() == true)
                        .put("signedToday", signRecords.any { it.studentId == sid && it.date == today && it.success }))
                }
                ok("items" to items)
            }
            else -> fail(404, "未知接口 $action")
        }
    }

    // ── points ──
    private fun account(id: String) = points.getOrPut(id) {
        PointsAccount(id).apply { inviteCode = "INV" + (100000 + ids.incrementAndGet()) }
    }

    private fun addLog(a: PointsAccount, type: String, amount: Int, detail: String) {
        a.balance += amount
        a.logs.add(0, JSONObject().put("id", "log-" + ids.incrementAndGet()).put("createdAt", clock().withNano(0).toString())
            .put("type", type).put("amount", amount).put("balanceAfter", a.balance).put("detail", detail))
    }

    private fun bonuses(): JSONArray = pointsRules.optJSONArray("streakBonuses") ?: JSONArray()

    private fun points(r: Req, action: String): Resp {
        val installId = if (r.method == "GET") r.param("installId") else r.json.optString("installId")
        if (installId.isEmpty()) return fail(400, "缺少 installId")
        val a = account(installId)
        val today = clock().toLocalDate()
        fun studentMismatch(): Boolean {
            val sid = r.json.optString("studentId")
            return sid.isNotEmpty() && devices[installId]?.studentId != sid
        }
        return when (action) {
            "summary" -> ok("balance" to a.balance, "streakDays" to a.streakDays, "checkedInToday" to (a.lastCheckin == today),
                "emailBound" to a.email.isNotEmpty(), "email" to a.email, "inviteCode" to a.inviteCode, "invited" to a.invited,
                "adWatchedToday" to 0, "adDailyLimit" to pointsRules.optInt("adDailyLimit", 0),
                "emailBindRewarded" to a.emailBindRewarded, "exempt" to a.exempt, "unlimited" to a.unlimited)
            "checkin" -> {
                if (a.lastCheckin == today) return fail(409, "今天已经签到过了", "checkedInToday" to true, "balance" to a.balance, "streakDays" to a.streakDays)
                a.streakDays = if (a.lastCheckin == today.minusDays(1)) a.streakDays + 1 else 1
                a.lastCheckin = today
                var gained = pointsRules.optInt("checkinBase", 1)
                val b = bonuses()
                for (i in 0 until b.length()) if (b.getJSONObject(i).optInt("days") == a.streakDays) gained += b.getJSONObject(i).optInt("bonus")
                addLog(a, "checkin", gained, "每日签到（连续 ${a.streakDays} 天）")
                reply(200, true, "签到成功", "gained" to gained, "balance" to a.balance, "streakDays" to a.streakDays, "bonuses" to b, "checkedInToday" to true)
            }
            "email-bind/send-code" -> {
                val email = r.json.optString("email").trim().lowercase()
                if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) return fail(400, "邮箱格式不正确")
                if (studentMismatch()) return fail(403, "学号不匹配（DEVICE_MISMATCH）")
                val last = pointsEmailCodes[email]
                if (last != null && last.sentAt.plusSeconds(60).isAfter(clock())) return fail(429, "发送太频繁，请稍后再试", "cooldownSeconds" to 60)
                val code = (100000 + Random.nextInt(900000)).toString()
                pointsEmailCodes[email] = EmailCode(code, clock())
                log("points email code for $email: $code")
                reply(200, true, "验证码已发送", "email" to email, "cooldownSeconds" to 60)
            }
            "email-bind" -> {
                val email = r.json.optString("email").trim().lowercase()
                if (studentMismatch()) return fail(403, "学号不匹配（DEVICE_MISMATCH）")
                if (email == a.email) return reply(200, true, "邮箱已绑定", "email" to email, "alreadyBound" to true, "gained" to 0, "balance" to a.balance)
                val code = pointsEmailCodes[email]
                if (code == null || code.code != r.json.optString("code").trim()) return fail(400, "验证码错误或已过期")
                if (points.values.any { it !== a && it.email == email }) return fail(409, "该邮箱已被其他设备绑定")
                pointsEmailCodes.remove(email)
                a.email = email
                var gained = 0
                if (!a.emailBindRewarded) {
                    gained = pointsRules.optInt("emailBindReward", 0)
                    a.emailBindRewarded = true
                    addLog(a, "email_bind", gained, "绑定邮箱奖励")
                }
                reply(200, true, "绑定成功", "email" to email, "alreadyBound" to false, "gained" to gained, "balance" to a.balance)
            }
            "email-unbind" -> {
                if (studentMismatch()) return fail(403, "学号不匹配（DEVICE_MISMATCH）")
                if (a.email.isEmpty()) return fail(400, "尚未绑定邮箱")
                a.email = ""
                reply(200, true, "邮箱已解绑", "balance" to a.balance)
            }
            "invite-code" -> ok("inviteCode" to a.inviteCode)
            "invite-bind" -> {
                val code = r.json.optString("inviteCode").trim().uppercase()
                val inviter = points.values.firstOrNull { it.inviteCode == code } ?: return fail(404, "邀请码不存在")
                if (inviter === a) return fail(400, "不能绑定自己的邀请码")
                if (a.invitedBy != null) return fail(409, "已经绑定过邀请码")
                a.invitedBy = inviter.installId
                inviter.invited++
                val gained = pointsRules.optInt("inviteeReward", 0); val inviterGained = pointsRules.optInt("inviterReward", 0)
                addLog(a, "invite_bind", gained, "填写邀请码 $code")
                addLog(inviter, "invite_reward", inviterGained, "邀请好友奖励")
                reply(200, true, "绑定成功", "inviteCode" to code, "inviterInstallId" to inviter.installId, "gained" to gained,
                    "inviterGained" to inviterGained, "balance" to a.balance)
            }
            "consume" -> {
                val feature = r.json.optString("feature")
                if (!featureCosts.has(feature)) return fail(400, "未知功能：$feature", "feature" to feature)
                val cost = featureCosts.optInt(feature)
                if (a.unlimited || a.exempt) return reply(200, true, "免积分", "cost" to 0, "feature" to feature, "balance" to a.balance, "required" to cost, "unlimited" to a.unlimited)
                if (a.balance < cost) return fail(402, "积分不足：需要 $cost 积分，当前 ${a.balance}", "cost" to cost, "feature" to feature, "balance" to a.balance, "required" to cost)
                addLog(a, "consume", -cost, "使用功能：$feature")
                reply(200, true, "已扣除 $cost 积分", "cost" to cost, "feature" to feature, "balance" to a.balance, "required" to cost)
            }
            "logs" -> {
                val limit = r.param("limit").toIntOrNull()?.coerceIn(1, 200) ?: 50
                ok("logs" to JSONArray(a.logs.take(limit)))
            }
            "heartbeat" -> {
                a.heartbeatCount++; a.lastHeartbeatAt = clock().withNano(0).toString()
                ok("heartbeatCount" to a.heartbeatCount, "lastHeartbeatAt" to a.lastHeartbeatAt)
            }
            else -> fail(404, "未知接口 $action")
        }
    }

    // ── marketplace ──
    private val timeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private fun now() = clock().format(timeFmt)
    private fun mask(name: String): String = when (name.length) {
        0 -> "校内同学"; 1 -> "*"; 2 -> name.take(1) + "*"; else -> name.take(1) + "*".repeat(name.length - 2) + name.takeLast(1)
    }
    private fun grade(sid: String) = sid.take(2).takeIf { it.all(Char::isDigit) }?.let { "${it}级" } ?: ""

    private fun postJson(p: Post, me: String, withComments: Boolean): JSONObject {
        val mine = me.isNotEmpty() && me == p.studentId
        val o = JSONObject(p.fields.toString())
        val wanted = me in p.wants
        o.put("id", p.id).put("images", JSONArray(p.images)).put("status", p.status)
            .put("isOfficial", false).put("isPinned", false)
            .put("sellerMaskedName", mask(p.realName)).put("sellerGrade", grade(p.studentId)).put("realNameVerified", users[p.studentId] != null)
            .put("isMine", mine).put("viewCount", p.viewCount).put("wantCount", p.wants.size).put("wantedByMe", wanted)
            .put("favoriteCount", p.favorites.size).put("favoritedByMe", me in p.favorites).put("commentCount", p.comments.size)
            .put("bumpedAt", p.bumpedAt).put("createdAt", p.createdAt).put("updatedAt", p.updatedAt)
        // The seller's contact is shown only to the seller and to those who marked the post wanted.
        if (!mine && !wanted) o.put("contact", "").put("contactLocked", true) else o.put("contactLocked", false)
        if (withComments) {
            val arr = JSONArray()
            p.comments.forEach { c ->
                arr.put(JSONObject().put("id", c.id).put("maskedName", mask(c.realName)).put("grade", grade(c.studentId))
                    .put("isSeller", c.studentId == p.studentId).put("isMine", c.studentId == me).put("isOfficial", false)
                    .put("content", c.content).put("createdAt", c.createdAt))
            }
            o.put("comments", arr)
        }
        return o
    }

    private val postFields = listOf("title", "description", "category", "condition", "campus", "location", "contact", "adLabel")

    private fun readPost(get: (String) -> String, isBool: (String) -> Boolean, price: Double): JSONObject {
        val o = JSONObject()
        postFields.forEach { o.put(it, get(it).trim()) }
        val free = isBool("free")
        o.put("price", if (free) 0.0 else price).put("free", free).put("negotiable", isBool("negotiable")).put("isAd", isBool("isAd"))
        return o
    }

    private fun marketplace(r: Req, rest: List<String>): Resp {
        val me = r.header("X-Student-Id").ifEmpty { if (r.method == "DELETE") r.param("studentId") else r.json.optString("studentId") }
        if (rest.isEmpty()) {
            if (r.method == "POST") return createPost(r)
            val q = r.param("q").trim()
            val status = r.param("status").ifEmpty { "active" }
            var list = posts.filter { (status == "all" || it.status == status) && it.status != "deleted" }
                .filter { r.param("category").let { c -> c.isEmpty() || c == "all" || it.fields.optString("category") == c } }
                .filter { r.param("campus").let { c -> c.isEmpty() || c == "all" || it.fields.optString("campus") == c } }
                .filter { q.isEmpty() || it.fields.optString("title").contains(q, true) || it.fields.optString("description").contains(q, true) }
            list = when (r.param("sort")) {
                "price_asc" -> list.sortedBy { it.fields.optDouble("price") }
                "price_desc" -> list.sortedByDescending { it.fields.optDouble("price") }
                else -> list.sortedByDescending { it.bumpedAt }
            }
            val page = r.param("page").toIntOrNull()?.coerceAtLeast(1) ?: 1
            val size = r.param("size").toIntOrNull()?.coerceIn(1, 50) ?: 20
            val slice = list.drop((page - 1) * size).take(size)
            return ok("posts" to JSONArray(slice.map { postJson(it, me, false) }), "total" to list.size, "page" to page, "hasMore" to (page * size < list.size))
        }
        val p = posts.firstOrNull { it.id == rest[0] && it.status != "deleted" } ?: return fail(404, "帖子不存在或已删除")
        val action = rest.getOrNull(1)
        val owner = me.isNotEmpty() && me == p.studentId
        return when {
            action == null && r.method == "GET" -> { p.viewCount++; ok("post" to postJson(p, me, true)) }
            action == null && r.method == "PUT" -> {
                if (!owner) return fail(403, "只能修改自己的帖子")
                if (r.json.optString("title").isBlank()) return fail(400, "标题不能为空")
                p.fields = readPost({ r.json.optString(it) }, { r.json.optBoolean(it) }, r.json.optDouble("price", 0.0))
                p.updatedAt = now()
                reply(200, true, "已保存修改", "post" to postJson(p, me, true))
            }
            action == "want" -> {
                if (me.isEmpty()) return fail(401, "请先登录")
                if (owner) return fail(400, "不能对自己的帖子点想要")
                p.wants += me
                reply(200, true, "已标记想要，卖家联系方式已解锁", "contact" to p.fields.optString("contact"), "wantCount" to p.wants.size)
            }
            action == "comments" && rest.size == 3 && r.method == "DELETE" -> {
                val c = p.comments.firstOrNull { it.id == rest[2] } ?: return fail(404, "留言不存在")
                if (me != c.studentId && !owner) return fail(403, "只能删除自己的留言")
                p.comments.remove(c)
                reply(200, true, "留言已删除")
            }
            action == "comments" -> {
                val content = r.json.optString("content").trim()
                if (me.isEmpty()) return fail(401, "请先登录")
                if (content.isEmpty()) return fail(400, "留言内容不能为空")
                val c = Comment("c-" + ids.incrementAndGet(), me, r.json.optString("realName"), content, now())
                p.comments += c
                reply(200, true, "留言成功", "comment" to postJson(p, me, true).getJSONArray("comments").getJSONObject(p.comments.size - 1))
            }
            action == "favorite" -> {
                if (me.isEmpty()) return fail(401, "请先登录")
                val on = if (me in p.favorites) { p.favorites.remove(me); false } else { p.favorites.add(me); true }
                reply(200, true, if (on) "已收藏" else "已取消收藏", "favoritedByMe" to on, "favoriteCount" to p.favorites.size)
            }
            action == "report" -> {
                p.reports += r.json.optString("reason")
                reply(200, true, "举报已提交，我们会尽快处理")
            }
            action == "status" -> {
                if (!owner) return fail(403, "只能操作自己的帖子")
                when (val act = r.json.optString("action")) {
                    "delete" -> { p.status = "deleted"; reply(200, true, "已删除", "deleted" to true) }
                    "sold", "reserved", "active", "offline" -> { p.status = act; p.updatedAt = now(); reply(200, true, "状态已更新", "post" to postJson(p, me, true)) }
                    else -> fail(400, "未知操作：$act")
                }
            }
            action == "bump" -> {
                if (!owner) return fail(403, "只能擦亮自己的帖子")
                if (p.lastBumpDay == now().take(10)) return fail(429, "今天已经擦亮过了")
                p.bumpedAt = now(); p.lastBumpDay = p.bumpedAt.take(10)
                reply(200, true, "已擦亮，帖子排到了前面", "post" to postJson(p, me, true))
            }
            else -> fail(404, "未知操作")
        }
    }

    private fun createPost(r: Req): Resp {
        val sid = r.field("studentId").trim()
        if (sid.isEmpty() || r.field("realName").isBlank()) return fail(401, "请先完成校内实名认证")
        if (r.field("title").isBlank()) return fail(400, "标题不能为空")
        val price = r.field("price").toDoubleOrNull() ?: return fail(400, "价格格式不正确")
        val id = "p" + ids.incrementAndGet()
        val images = ArrayList<String>()
        r.parts.filter { it.fileName != null && it.bytes.isNotEmpty() }.forEachIndexed { i, part ->
            val name = "${id}_$i.jpg"
            uploads[name] = part.bytes
            images += "/uploads/marketplace/$name"
        }
        val post = Post(id, readPost({ r.field(it) }, { r.field(it) == "true" }, price), sid, r.field("realName").trim(), images, now())
        posts += post
        // The first post of the day earns the device points.
        val device = r.field("deviceId")
        val reward = pointsRules.optInt("marketplacePostReward", 0)
        val earned = if (device.isNotEmpty() && reward > 0 && posts.count { it.studentId == sid && it.createdAt.take(10) == post.createdAt.take(10) } == 1) {
            addLog(account(device), "marketplace_post", reward, "发布二手帖子"); reward
        } else 0
        return reply(200, true, "发布成功", "post" to postJson(post, sid, true), "pointsRewarded" to earned)
    }

    private fun sharePage(id: String): Resp {
        val p = posts.firstOrNull { it.id == id && it.status != "deleted" } ?: return Resp(404, "<h1>帖子不存在</h1>".toByteArray(), "text/html; charset=utf-8")
        val html = "<html><head><title>${p.fields.optString("title")}</title></head><body><h1>${p.fields.optString("title")}</h1>" +
            "<p>￥${p.fields.optDouble("price")}</p><p>${p.fields.optString("description")}</p></body></html>"
        return Resp(200, html.toByteArray(), "text/html; charset=utf-8")
    }

    companion object {
        /** Seed file: the system property app.backend.seed, or stubs/servers/seeds/app-backend.json. */
        fun fromSeedFile(path: String = System.getProperty("app.backend.seed") ?: "stubs/servers/seeds/app-backend.json") =
            AppBackendServer(JSONObject(java.io.File(path).readText()))

        private fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
            for (i in 0 until length()) optJSONObject(i)?.let(block)
        }

        /** Splits a multipart/form-data body into its parts. */
        fun parseMultipart(body: ByteArray, contentType: String): List<Part> {
            val boundary = contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: return emptyList()
            val delim = "--$boundary".toByteArray()
            val out = ArrayList<Part>()
            var pos = indexOf(body, delim, 0)
            while (pos >= 0) {
                val start = pos + delim.size
                if (start + 2 <= body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
                val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
                if (headerEnd < 0) break
                val headers = String(body, start, headerEnd - start, Charsets.UTF_8)
                val next = indexOf(body, delim, headerEnd + 4)
                if (next < 0) break
                val content = body.copyOfRange(headerEnd + 4, (next - 2).coerceAtLeast(headerEnd + 4))
                val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val file = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val type = headers.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
                out += Part(name, file, type, content)
                pos = next
            }
            return out
        }

        private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
            outer@ for (i in from..hay.size - needle.size) {
                for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
                return i
            }
            return -1
        }
    }
}
