/*
 * Stand-in for the XXT (学习通) backend (ServerEndpoints.xxtBase, /api/xxt/...), the relay that
 * keeps each user's XXT session and answers XxtApi: login with a slider captcha after a wrong
 * password, profile and avatar, courses, chapters and their task points (completing a point
 * marks it passed), sign-in activities of every kind (normal, QR, location, photo, gesture/code)
 * and one-tap auto sign with its password-locked config, sign history, works, exams, inbox,
 * course notices, discussions, favourites, friends by share code, preset addresses and pictures,
 * and extra courses. It runs in-process on 127.0.0.1 (port 0) with in-memory state seeded from a
 * JSON file (stubs/servers/seeds/xxt-backend.json); times in the seed are minutes from start-up,
 * and every answer is computed from the state.
 */
package com.cyrovio.schedule.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt
import kotlin.random.Random

class XxtBackendServer(seed: JSONObject, private val log: (String) -> Unit = { System.err.println("[xxt-backend] $it") }) {

    // ── state ──
    class User(val json: JSONObject) {
        val studentId: String = json.getString("studentId")
        val username: String = json.getString("username")
        val password: String = json.getString("password")
        val courses = json.optJSONArray("courses").strings().toMutableList()
        val extra = ArrayList<JSONObject>()
        var loggedIn = false
        var failedLogins = 0
        val passed = HashSet<String>()            // jobIds done
        val friends = LinkedHashSet<String>()
        val addresses = ArrayList<JSONObject>()
        val pictures = ArrayList<JSONObject>()
        val favorites = LinkedHashSet<String>()   // "kind:id"
        val readInbox = HashSet<String>()
        val readTopics = HashSet<String>()
        var autoSign = JSONObject().put("enabled", false).put("types", JSONArray(listOf("normal", "location", "photo")))
        var lockPassword = ""
        var lastAutoRunDay = ""
        val shareCode: String = json.optString("shareCode")
        val name: String = json.optString("name")
    }
    class Sign(val studentId: String, val activeId: String, val kind: String, val at: Long, val success: Boolean, val message: String)
    class Captcha(val username: String, val targetX: Int, val width: Int)

    val startedAt = System.currentTimeMillis()
    val users = LinkedHashMap<String, User>()
    val courses = LinkedHashMap<String, JSONObject>()
    val activities = ArrayList<JSONObject>()
    val works = ArrayList<JSONObject>()
    val exams = ArrayList<JSONObject>()
    val inbox = ArrayList<JSONObject>()
    val notices = ArrayList<JSONObject>()
    val discussions = ArrayList<JSONObject>()
    val signs = ArrayList<Sign>()
    private val captchas = LinkedHashMap<String, Captcha>()
    private val validates = LinkedHashMap<String, String>()   // validate -> username
    private val features: JSONObject = seed.optJSONObject("features") ?: JSONObject()
    private val version: String = seed.optString("version", "xxt-standin")
    private val ids = AtomicInteger(100)

    /** The server's clock; tests may move it. */
    var now: () -> Long = { System.currentTimeMillis() }

    private fun at(minutes: Any?): Long = startedAt + ((minutes as? Number)?.toLong() ?: 0L) * 60_000L

    init {
        seed.optJSONArray("users").objects().forEach { u ->
            val user = User(u)
            users[user.studentId] = user
            u.optJSONArray("addresses").objects().forEach { user.addresses += it }
            u.optJSONArray("pictures").objects().forEach { user.pictures += it }
        }
        seed.optJSONArray("courses").objects().forEach { courses[it.getString("courseId")] = it }
        seed.optJSONArray("activities").objects().forEach { a ->
            activities += a.put("startTime", at(a.opt("startMinutes"))).put("endTime", at(a.opt("endMinutes")))
        }
        seed.optJSONArray("works").objects().forEach { works += it.put("deadline", at(it.opt("deadlineMinutes"))) }
        seed.optJSONArray("exams").objects().forEach { exams += it.put("startTime", at(it.opt("startMinutes"))).put("endTime", at(it.opt("endMinutes"))) }
        seed.optJSONArray("inbox").objects().forEach { inbox += it.put("sendTime", at(it.opt("minutes"))) }
        seed.optJSONArray("notices").objects().forEach { notices += it.put("sendTime", at(it.opt("minutes"))) }
        seed.optJSONArray("discussions").objects().forEach { discussions += it.put("createTime", at(it.opt("minutes"))) }
    }

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): XxtBackendServer {
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        log("listening on $baseUrl")
        return this
    }

    fun stop() = server.stop(0)

    // ── plumbing ──
    class Req(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String) {
        val json: JSONObject by lazy { runCatching { JSONObject(body) }.getOrDefault(JSONObject()) }
        fun param(name: String) = query[name].orEmpty()
    }
    class Resp(val status: Int, val text: String)

    private fun ok(vararg pairs: Pair<String, Any?>) = reply(200, true, "", *pairs)
    private fun fail(status: Int, message: String, vararg pairs: Pair<String, Any?>) = reply(status, false, message, *pairs)
    private fun reply(status: Int, success: Boolean, message: String, vararg pairs: Pair<String, Any?>): Resp {
        val o = JSONObject().put("success", success).put("message", message)
        pairs.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) }
        return Resp(status, o.toString())
    }

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val uri = ex.requestURI
            val query = (uri.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
                val (k, v) = it.split('=', limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            val req = Req(ex.requestMethod.uppercase(), uri.path, query, headers, String(ex.requestBody.readBytes(), Charsets.UTF_8))
            synchronized(this) { route(req) }
        } catch (e: Exception) {
            log("error: $e")
            Resp(500, JSONObject().put("success", false).put("message", "服务器错误：${e.message}").toString())
        }
        val bytes = resp.text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(resp.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(r: Req): Resp {
        val p = r.path.trimEnd('/').removePrefix("/api/xxt")
        val seg = p.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        when (p) {
            "/login" -> return login(r)
            "/captcha/verify" -> return captchaVerify(r)
            "/version" -> return ok("version" to version)
            "/features" -> return ok(
                "brush" to features.optBoolean("brush", true), "maxWorkers" to features.optInt("maxWorkers", 3),
                "taskTypes" to (features.optJSONArray("taskTypes") ?: JSONArray()),
            )
        }
        val sid = r.headers["x-student-id"].orEmpty().ifEmpty {
            Regex("xxt_sid=([^;]+)").find(r.headers["cookie"].orEmpty())?.groupValues?.get(1).orEmpty()
        }
        val u = users[sid]?.takeIf { it.loggedIn } ?: return fail(401, "学习通会话已过期，请重新登录")
        val m = r.method
        return when {
            p == "/profile" -> ok("profile" to profile(u))
            p == "/avatar" -> ok("url" to "https://p.ananas.chaoxing.com/star3/origin/${u.json.optString("uid")}.png")
            p == "/logout" -> { u.loggedIn = false; ok() }
            p == "/courses" -> ok("courses" to JSONArray(myCourses(u).map(::courseJson)))
            p == "/chapters" -> chapters(u, r.param("courseId"))
            p == "/points" -> points(u, r.param("courseId"), r.param("chapterId"))
            p == "/points/complete" -> completePoint(u, r.json)
            p == "/activities" -> ok("activities" to JSONArray(myActivities(u).map { activityJson(u, it) }))
            p == "/sign" -> sign(u, r.json)
            p == "/auto-sign" -> autoSign(u)
            p == "/sign-history" -> ok("list" to JSONArray(signs.filter { it.studentId == u.studentId }.map(::signJson)))
            p == "/auto-sign/config/get" -> if (!unlocked(u, r.json)) fail(403, "锁定密码不正确") else ok("config" to autoConfig(u))
            p == "/auto-sign/config" -> saveAutoConfig(u, r.json)
            p == "/auto-sign/reset-today" -> if (!unlocked(u, r.json)) fail(403, "锁定密码不正确") else { u.lastAutoRunDay = ""; ok() }
            p == "/works" -> ok("works" to JSONArray(myWorks(u).map { workJson(u, it) }))
            seg.size == 2 && seg[0] == "works" -> myWorks(u).firstOrNull { it.optString("taskrefId") == seg[1] }
                ?.let { ok("works" to JSONArray().put(workJson(u, it))) } ?: fail(404, "作业不存在")
            p == "/exams" -> ok("exams" to JSONArray(myExams(u).map { examJson(u, it) }))
            seg.size == 2 && seg[0] == "exams" -> myExams(u).firstOrNull { it.optString("id") == seg[1] }
                ?.let { ok("exams" to JSONArray().put(examJson(u, it))) } ?: fail(404, "考试不存在")
            p == "/inbox" -> ok("messages" to JSONArray(inbox.filter { it.optString("to") == u.studentId }.map {
                JSONObject(it.toString()).put("read", it.optString("id") in u.readInbox)
            }))
            seg.size == 3 && seg[0] == "inbox" && seg[2] == "read" -> { u.readInbox += seg[1]; ok() }
            p == "/notices" -> ok("notices" to JSONArray(notices.filter { it.optString("courseId") in u.courses }.map {
                JSONObject(it.toString()).put("courseName", courses[it.optString("courseId")]?.optString("name"))
            }))
            p == "/discussions" -> ok("list" to JSONArray(myTopics(u).map { topicJson(u, it) }))
            seg.size == 3 && seg[0] == "discussions" && seg[2] == "read" -> { u.readTopics += seg[1]; ok() }
            p == "/favorites" && m == "POST" -> { u.favorites += r.json.optString("kind") + ":" + r.json.optString("id"); ok() }
            p == "/favorites" -> favorites(u)
            seg.size == 3 && seg[0] == "favorites" && m == "DELETE" -> { u.favorites -= seg[1] + ":" + seg[2]; ok() }
            p == "/friends" && m == "POST" -> addFriend(u, r.json.optString("code"))
            p == "/friends" -> ok("shareCode" to u.shareCode, "friends" to JSONArray(u.friends.mapNotNull { users[it] }.map {
                JSONObject().put("studentId", it.studentId).put("name", it.name).put("sessionExpired", !it.loggedIn)
            }))
            seg.size == 2 && seg[0] == "friends" && m == "DELETE" ->
                if (u.friends.remove(seg[1])) { users[seg[1]]?.friends?.remove(u.studentId); ok() } else fail(404, "不是好友")
            p == "/presets" -> ok("addresses" to JSONArray(u.addresses), "pictures" to JSONArray(u.pictures))
            p == "/presets/addresses" -> addAddress(u, r.json)
            seg.size == 3 && seg[1] == "addresses" && m == "DELETE" ->
                if (u.addresses.removeIf { it.optString("id") == seg[2] }) ok() else fail(404, "预设不存在")
            seg.size == 3 && seg[1] == "addresses" && m == "PUT" -> updateAddress(u, seg[2], r.json)
            p == "/presets/pictures" -> addPicture(u, r.json)
            seg.size == 3 && seg[1] == "pictures" && m == "DELETE" ->
                if (u.pictures.removeIf { it.optString("id") == seg[2] }) ok() else fail(404, "预设不存在")
            p == "/extra-courses" && m == "POST" -> addExtra(u, r.json.optString("input").trim())
            p == "/extra-courses" -> ok("list" to JSONArray(u.extra))
            seg.size == 2 && seg[0] == "extra-courses" && m == "DELETE" -> {
                val gone = u.extra.filter { it.optString("id") == seg[1] }
                u.extra.removeAll(gone.toSet()); gone.forEach { u.courses.remove(it.optString("courseId")) }
                if (gone.isEmpty()) fail(404, "记录不存在") else ok()
            }
            else -> fail(404, "未知接口 $m ${r.path}")
        }
    }

    // ── login & captcha ──
    private fun login(r: Req): Resp {
        val name = r.json.optString("username").trim()
        val u = users.values.firstOrNull { it.username == name || it.studentId == name } ?: return fail(200, "账号不存在")
        val validate = r.json.optString("validate")
        if (u.failedLogins > 0) {
            // After a wrong password the next attempt must pass the slider first.
            if (validates.remove(validate) != u.username) return fail(200, "请先完成滑块验证", "captcha" to newCaptcha(u))
        }
        if (r.json.optString("password") != u.password) {
            u.failedLogins++
            return fail(200, "用户名或密码错误", "captcha" to newCaptcha(u))
        }
        u.failedLogins = 0
        u.loggedIn = true
        val cookie = JSONObject().put("name", "xxt_sid").put("value", u.studentId).put("domain", "127.0.0.1").put("path", "/")
            .put("expires", now() + 30L * 86_400_000L).put("secure", false).put("httpOnly", true)
        return ok(
            "studentId" to u.studentId, "profile" to profile(u), "cookies" to JSONArray().put(cookie),
            "heightLightReason" to "UID=${u.json.optString("uid")}", "courseId" to "0",
        )
    }

    private fun newCaptcha(u: User): JSONObject {
        val width = 280
        val target = 60 + Random.nextInt(width - 120)
        val key = "cap" + ids.incrementAndGet()
        captchas[key] = Captcha(u.username, target, width)
        return JSONObject().put("key", key).put("token", "tk" + Random.nextInt(1_000_000)).put("idv", "idv1")
            .put("width", width).put("sliderY", 50)
            .put("background", png(width, 140) { x, y -> if (x in target until target + 40 && y in 50 until 90) 0x555555 else (0x4080C0 + x / 2 + y * 256) })
            .put("slider", png(40, 40) { _, _ -> 0xE0E0E0 })
    }

    private fun captchaVerify(r: Req): Resp {
        val c = captchas.remove(r.json.optString("key")) ?: return fail(200, "验证码已失效，请换一张")
        val x = r.json.optDouble("x", -1.0) * c.width / r.json.optInt("width", c.width).coerceAtLeast(1)
        if (abs(x - c.targetX) > 6) return fail(200, "拼图未对齐，请重试")
        val v = "val" + ids.incrementAndGet()
        validates[v] = c.username
        return ok("validate" to v)
    }

    private fun png(w: Int, h: Int, color: (Int, Int) -> Int): String {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, Color(color(x, y) and 0xFFFFFF).rgb)
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray())
    }

    private fun profile(u: User) = JSONObject().put("uid", u.json.optString("uid")).put("fid", u.json.optString("fid"))
        .put("name", u.name).put("schoolname", u.json.optString("schoolname")).put("uname", u.studentId)
        .put("puid", u.json.optString("uid")).put("savedAt", Instant.ofEpochMilli(now()).toString())

    // ── courses, chapters, points ──
    private fun myCourses(u: User) = u.courses.mapNotNull { courses[it] }

    private fun courseJson(c: JSONObject) = JSONObject().put("courseId", c.getString("courseId")).put("clazzId", c.optString("clazzId"))
        .put("cpi", c.optString("cpi")).put("name", c.optString("name")).put("teacherName", c.optString("teacher"))
        .put("className", c.optString("className")).put("term", c.optString("term")).put("isStart", true)

    private fun allChapters(c: JSONObject): List<JSONObject> {
        fun walk(arr: JSONArray?): List<JSONObject> = arr.objects().flatMap { listOf(it) + walk(it.optJSONArray("children")) }
        return walk(c.optJSONArray("chapters"))
    }

    private fun chapters(u: User, courseId: String): Resp {
        val c = courses[courseId]?.takeIf { courseId in u.courses } ?: return fail(404, "课程不存在")
        fun tree(arr: JSONArray?): JSONArray = JSONArray(arr.objects().map { ch ->
            val pts = ch.optJSONArray("points").objects()
            JSONObject().put("chapterId", ch.getString("chapterId")).put("title", ch.optString("title")).put("label", ch.optString("label"))
                .put("jobCount", pts.count { it.optString("jobId") !in u.passed }).put("totalJobCount", pts.size)
                .put("children", tree(ch.optJSONArray("children")))
        })
        return ok("chapters" to tree(c.optJSONArray("chapters")))
    }

    private fun points(u: User, courseId: String, chapterId: String): Resp {
        val c = courses[courseId]?.takeIf { courseId in u.courses } ?: return fail(404, "课程不存在")
        val ch = allChapters(c).firstOrNull { it.optString("chapterId") == chapterId } ?: return fail(404, "章节不存在")
        return ok("points" to JSONArray(ch.optJSONArray("points").objects().map {
            JSONObject(it.toString()).put("isPassed", it.optString("jobId") in u.passed)
        }))
    }

    private fun completePoint(u: User, b: JSONObject): Resp {
        val c = courses[b.optString("courseId")]?.takeIf { b.optString("courseId") in u.courses } ?: return fail(404, "课程不存在")
        val ch = allChapters(c).firstOrNull { it.optString("chapterId") == b.optString("chapterId") } ?: return fail(404, "章节不存在")
        val pt = ch.optJSONArray("points").objects().firstOrNull { it.optString("jobId") == b.optString("jobId") } ?: return fail(404, "任务点不存在")
        if (pt.optString("objectId") != b.optString("objectId")) return fail(400, "任务点参数不符")
        u.passed += pt.optString("jobId")
        return ok()
    }

    // ── sign-in ──
    private fun myActivities(u: User) = activities.filter { it.optString("courseId") in u.courses }

    private fun phase(a: JSONObject): String = when {
        now() < a.optLong("startTime") -> "notStarted"
        a.optLong("endTime") > 0 && now() > a.optLong("endTime") -> "ended"
        else -> "pending"
    }

    private fun signOf(u: User, a: JSONObject) = signs.lastOrNull { it.studentId == u.studentId && it.activeId == a.optString("activeId") && it.success }

    private fun activityJson(u: User, a: JSONObject): JSONObject {
        val s = signOf(u, a)
        return JSONObject().put("activeId", a.optString("activeId")).put("name", a.optString("name")).put("type", a.optString("type", "normal"))
            .put("courseId", a.optString("courseId")).put("classId", courses[a.optString("courseId")]?.optString("clazzId"))
            .put("courseName", courses[a.optString("courseId")]?.optString("name")).put("status", phase(a))
            .put("startTime", a.optLong("startTime")).put("endTime", a.optLong("endTime"))
            .put("signed", s != null).put("signStatus", if (s != null) "已签到" else "未签到")
    }

    private fun signJson(s: Sign): JSONObject {
        val a = activities.firstOrNull { it.optString("activeId") == s.activeId }
        return JSONObject().put("id", "s${s.at}-${s.activeId}").put("title", a?.optString("name")).put("type", "sign")
            .put("body", s.message).put("courseName", courses[a?.optString("courseId")]?.optString("name"))
            .put("createTime", s.at).put("status", if (s.success) "签到成功" else "签到失败：${s.message}").put("activeId", s.activeId)
    }

    /** Checks one sign attempt against the activity; records it and returns the message. */
    private fun trySign(u: User, a: JSONObject, kind: String, b: JSONObject): Pair<Boolean, String> {
        val type = a.optString("type", "normal")
        val result: Pair<Boolean, String> = when {
            signOf(u, a) != null -> return false to "已经签过到了"
            phase(a) == "notStarted" -> return false to "签到尚未开始"
            phase(a) == "ended" -> false to "签到已结束"
            kind != type -> false to "签到方式不符（该活动为 $type 签到）"
            type == "qr" && b.optString("enc") != a.optString("enc") -> false to "二维码无效或已过期"
            type == "location" && !near(a, b.optDouble("latitude", 0.0), b.optDouble("longitude", 0.0)) -> false to "不在签到范围内"
            type == "photo" && b.optString("picture").length < 8 -> false to "请上传照片"
            (type == "gesture" || type == "code") && b.optString("code") != a.optString("code") -> false to "签到码错误"
            else -> true to "签到成功"
        }
        signs += Sign(u.studentId, a.optString("activeId"), kind, now(), result.first, result.second)
        return result
    }

    private fun near(a: JSONObject, lat: Double, lng: Double): Boolean {
        if (!a.has("latitude")) return true
        val dy = (lat - a.optDouble("latitude")) * 111_000
        val dx = (lng - a.optDouble("longitude")) * 111_000 * cos(Math.toRadians(lat))
        return sqrt(dx * dx + dy * dy) <= a.optDouble("range", 200.0)
    }

    private fun sign(u: User, b: JSONObject): Resp {
        val a = myActivities(u).firstOrNull { it.optString("activeId") == b.optString("activeId") } ?: return fail(404, "签到活动不存在")
        val (success, message) = trySign(u, a, b.optString("kind"), b)
        return reply(200, success, message)
    }

    /** Signs every running activity that needs no input: normal ones, location with the primary preset, photo with the first picture. */
    private fun autoSign(u: User): Resp {
        val types = u.autoSign.optJSONArray("types").strings()
        var done = 0; var skipped = 0
        for (a in myActivities(u).filter { phase(it) == "pending" && signOf(u, it) == null }) {
            val type = a.optString("type", "normal")
            val addr = u.addresses.firstOrNull { it.optString("slot", "primary") == "primary" }
            val body = when {
                type !in types -> null
                type == "normal" -> JSONObject()
                type == "location" && addr != null -> JSONObject().put("latitude", addr.optDouble("latitude")).put("longitude", addr.optDouble("longitude"))
                type == "photo" && u.pictures.isNotEmpty() -> JSONObject().put("picture", u.pictures.first().optString("data"))
                else -> null
            }
            if (body == null || !trySign(u, a, type, body).first) skipped++ else done++
        }
        if (u.autoSign.optBoolean("enabled")) u.lastAutoRunDay = today()
        return reply(200, true, "已签到 $done 个，跳过 $skipped 个")
    }

    private fun today() = Instant.ofEpochMilli(now()).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString()

    private fun unlocked(u: User, b: JSONObject) = u.lockPassword.isEmpty() || b.optString("password") == u.lockPassword

    private fun autoConfig(u: User) = JSONObject(u.autoSign.toString()).put("executedToday", u.lastAutoRunDay == today())
        .put("lastRunDay", u.lastAutoRunDay).put("locked", u.lockPassword.isNotEmpty())

    private fun saveAutoConfig(u: User, b: JSONObject): Resp {
        if (!unlocked(u, b)) return fail(403, "锁定密码不正确")
        val c = b.optJSONObject("config") ?: return fail(400, "缺少配置")
        u.autoSign = JSONObject().put("enabled", c.optBoolean("enabled")).put("types", c.optJSONArray("types") ?: JSONArray())
        // The first save with a password locks the config with it.
        if (u.lockPassword.isEmpty()) u.lockPassword = b.optString("password")
        return ok("config" to autoConfig(u))
    }

    // ── works, exams, discussions, favourites ──
    private fun myWorks(u: User) = works.filter { it.optString("courseId") in u.courses }
    private fun myExams(u: User) = exams.filter { it.optString("courseId") in u.courses }
    private fun myTopics(u: User) = discussions.filter { it.optString("courseId") in u.courses }

    private fun workJson(u: User, w: JSONObject): JSONObject {
        val score = w.optJSONObject("scores")?.opt(u.studentId)
        val submitted = w.optJSONArray("submitted").strings().contains(u.studentId) || score != null
        val status = when {
            score != null -> "已批阅"
            submitted -> "已提交"
            now() > w.optLong("deadline") -> "已过期"
            else -> "未交"
        }
        val c = courses[w.optString("courseId")]
        return JSONObject().put("taskrefId", w.optString("taskrefId")).put("workName", w.optString("workName"))
            .put("courseName", c?.optString("name")).put("teacherName", c?.optString("teacher"))
            .put("deadline", w.optLong("deadline")).put("status", status).put("score", score ?: JSONObject.NULL)
            .put("submitCount", if (submitted) 1 else 0).put("questionCount", w.optInt("questionCount"))
            .put("url", "$baseUrl/web/work/${w.optString("taskrefId")}")
    }

    private fun examJson(u: User, e: JSONObject): JSONObject {
        val c = courses[e.optString("courseId")]
        val status = when {
            e.optJSONObject("scores")?.has(u.studentId) == true || now() > e.optLong("endTime") -> "已结束"
            now() >= e.optLong("startTime") -> "进行中"
            else -> "未开始"
        }
        return JSONObject().put("id", e.optString("id")).put("examName", e.optString("title")).put("courseName", c?.optString("name"))
            .put("startTime", e.optLong("startTime")).put("endTime", e.optLong("endTime")).put("duration", e.optInt("duration"))
            .put("status", status).put("location", e.optString("location")).put("score", e.optJSONObject("scores")?.opt(u.studentId) ?: JSONObject.NULL)
            .put("notes", e.optString("notes")).put("url", "$baseUrl/web/exam/${e.optString("id")}")
    }

    private fun topicJson(u: User, t: JSONObject) = JSONObject(t.toString()).put("read", t.optString("id") in u.readTopics)
        .put("courseName", courses[t.optString("courseId")]?.optString("name"))

    private fun favorites(u: User): Resp {
        fun has(kind: String, id: String) = "$kind:$id" in u.favorites
        return ok(
            "works" to JSONArray(myWorks(u).filter { has("work", it.optString("taskrefId")) }.map { workJson(u, it) }),
            "exams" to JSONArray(myExams(u).filter { has("exam", it.optString("id")) }.map { examJson(u, it) }),
            "topics" to JSONArray(myTopics(u).filter { has("topic", it.optString("id")) }.map { topicJson(u, it) }),
        )
    }

    // ── friends, presets, extra courses ──
    private fun addFriend(u: User, code: String): Resp {
        if (code.isBlank()) return fail(400, "请输入好友码")
        val other = users.values.firstOrNull { it.shareCode.equals(code, ignoreCase = true) } ?: return fail(404, "好友码不存在")
        if (other === u) return fail(400, "不能添加自己")
        if (!u.friends.add(other.studentId)) return fail(409, "已经是好友了")
        other.friends += u.studentId
        return reply(200, true, "已添加好友 ${other.name}")
    }

    private fun addAddress(u: User, b: JSONObject): Resp {
        val lat = b.optDouble("latitude", Double.NaN); val lng = b.optDouble("longitude", Double.NaN)
        if (b.optString("title").isBlank()) return fail(400, "请填写名称")
        if (lat.isNaN() || lng.isNaN() || abs(lat) > 90 || abs(lng) > 180) return fail(400, "经纬度无效")
        val slot = if (u.addresses.any { it.optString("slot") == "primary" }) "backup" else "primary"
        u.addresses += JSONObject().put("id", "addr" + ids.incrementAndGet()).put("title", b.optString("title"))
            .put("text", b.optString("text")).put("latitude", lat).put("longitude", lng).put("slot", slot)
        return ok()
    }

    private fun updateAddress(u: User, id: String, b: JSONObject): Resp {
        val a = u.addresses.firstOrNull { it.optString("id") == id } ?: return fail(404, "预设不存在")
        val slot = b.optString("slot")
        if (slot != "primary" && slot != "backup") return fail(400, "slot 无效")
        // Only one primary: the old primary becomes a backup.
        if (slot == "primary") u.addresses.forEach { if (it.optString("slot") == "primary") it.put("slot", "backup") }
        a.put("slot", slot)
        return ok()
    }

    private fun addPicture(u: User, b: JSONObject): Resp {
        val data = b.optString("data")
        if (data.isBlank() || runCatching { Base64.getDecoder().decode(data) }.isFailure) return fail(400, "图片数据无效")
        u.pictures += JSONObject().put("id", "pic" + ids.incrementAndGet()).put("title", b.optString("title")).put("data", data)
        return ok()
    }

    private fun addExtra(u: User, input: String): Resp {
        if (input.isEmpty()) return fail(400, "请输入课程邀请码")
        val c = courses.values.firstOrNull { it.optString("inviteCode").equals(input, ignoreCase = true) } ?: return fail(404, "邀请码无效")
        if (c.getString("courseId") in u.courses) return fail(409, "已在该课程中")
        u.courses += c.getString("courseId")
        u.extra += JSONObject().put("id", "ex" + ids.incrementAndGet()).put("courseId", c.getString("courseId"))
            .put("classId", c.optString("clazzId")).put("courseName", c.optString("name"))
        return ok()
    }

    companion object {
        fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
        fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

        /** Loads the seed from [path] (default: the file beside this one). */
        fun fromSeedFile(path: String = "stubs/servers/seeds/xxt-backend.json") =
            XxtBackendServer(JSONObject(java.io.File(path).readText()))
    }
}
