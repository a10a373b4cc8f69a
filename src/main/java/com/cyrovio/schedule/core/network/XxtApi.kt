package com.cyrovio.schedule.core.network

import com.cyrovio.schedule.core.data.xxt.XxtCourseBrief
import com.cyrovio.schedule.core.data.xxt.XxtCourseChapter
import com.cyrovio.schedule.core.data.xxt.XxtCourseItem
import com.cyrovio.schedule.core.data.xxt.XxtCoursePoint
import com.cyrovio.schedule.core.data.xxt.XxtCourseRunResult
import com.cyrovio.schedule.core.data.xxt.XxtExamItem
import com.cyrovio.schedule.core.data.xxt.XxtNoticeItem
import com.cyrovio.schedule.core.data.xxt.XxtParseResult
import com.cyrovio.schedule.core.data.xxt.XxtParsers
import com.cyrovio.schedule.core.data.xxt.XxtWorkItem
import com.cyrovio.schedule.core.model.XxtProfile
import com.cyrovio.schedule.core.storage.AppPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 学习通后端（[ServerEndpoints.xxtBase]，`/api/xxt/...`）客户端。
 *
 * 后端替用户保管学习通会话：登录成功后以学号（`X-Student-Id`）识别当前账号，
 * 未指定学号的请求用 [AppPreferences.xxtCurrentAccount]。
 * 回复为 JSON `{success, message, ...}`；作业/考试/消息/课程列表交给 [XxtParsers] 解析，
 * 并按 [XxtCacheTtl] 缓存原文（设置键 `xxt_cache_*`）。
 * 请求失败时不抛异常，而是返回 success = false 且带“网络异常”提示的结果。
 */
class XxtApi(
    private val client: ApiClient,
    private val endpoints: ServerEndpoints,
    private val prefs: AppPreferences,
) {
    /** 只有成败与提示的通用结果。 */
    data class XxtResult(val success: Boolean, val message: String? = null)

    data class XxtCookie(
        val name: String,
        val value: String,
        val domain: String,
        val path: String,
        val expires: Long,
        val secure: Boolean,
        val httpOnly: Boolean,
    )

    /** 滑块验证码：[raw] 为整段原文，[key]/[token]/[idv] 为校验上下文，图片为 data URI。 */
    data class XxtCaptchaData(
        val raw: String,
        val key: String,
        val token: String,
        val idv: String,
        val background: String,
        val slider: String,
        val width: Int,
        val sliderY: Int,
    )

    data class XxtLoginResult(
        val success: Boolean,
        val message: String? = null,
        val studentId: String? = null,
        val profile: XxtProfile? = null,
        val cookies: List<XxtCookie> = emptyList(),
        val heightLightReason: String = "",
        val courseId: String = "",
        /** 非空时需先过滑块验证，再带 validate 重新登录。 */
        val captcha: XxtCaptchaData? = null,
    )

    data class XxtCaptchaResult(val success: Boolean, val validate: String? = null, val message: String? = null)
    data class XxtProfileResult(val success: Boolean, val message: String? = null, val profile: XxtProfile? = null)
    data class XxtUserProfile(val name: String?, val avatar: String?)
    data class XxtCourse(val courseId: String, val classId: String, val cpi: String, val name: String, val teacher: String)
    data class XxtChaptersResult(val success: Boolean, val message: String? = null, val chapters: List<XxtCourseChapter> = emptyList())
    data class XxtPointsResult(val success: Boolean, val message: String? = null, val points: List<XxtCoursePoint> = emptyList())
    data class XxtFeatures(val brush: Boolean, val maxWorkers: Int, val taskTypes: List<String>)
    data class BackendVersionResult(val success: Boolean, val version: String = "", val message: String? = null)
    data class XxtAccountInfo(val studentId: String, val name: String, val updatedAt: Long)

    /** 一个签到活动；[type] 为签到方式（normal/qr/location/photo/gesture/code），[status] 为服务端阶段。 */
    data class XxtActivity(
        val activeId: String,
        val name: String,
        val courseName: String,
        val courseId: String,
        val classId: String,
        val type: String,
        val status: String,
        val startTime: Long,
        val endTime: Long,
        val signed: Boolean,
        val signStatus: String,
    )

    data class XxtActivitiesResult(
        val success: Boolean,
        val message: String? = null,
        val activities: List<XxtActivity> = emptyList(),
        val ipBanNotice: String? = null,
    )

    data class XxtFriend(val studentId: String, val name: String, val sessionExpired: Boolean)
    data class XxtFriendsResult(val success: Boolean, val message: String? = null, val shareCode: String = "", val friends: List<XxtFriend> = emptyList())
    data class XxtPresetAddress(val id: String, val title: String, val text: String, val latitude: Double, val longitude: Double, val slot: String)
    data class XxtPresetPicture(val id: String, val title: String, val data: String)
    data class XxtPresets(val addresses: List<XxtPresetAddress> = emptyList(), val pictures: List<XxtPresetPicture> = emptyList())
    data class XxtPresetsResult(val success: Boolean, val message: String? = null, val presets: XxtPresets? = null)
    data class XxtFavorites(val works: List<XxtWorkItem>, val exams: List<XxtExamItem>, val topics: List<XxtNoticeItem>)

    /** 作业列表项（学习通作业列表原样字段）。 */
    data class XxtWork(
        val taskrefId: String,
        val workName: String,
        val courseName: String,
        val status: String,
        val deadline: String,
        val deadlineRemaining: String,
        val questionCount: String,
        val hasRedPoint: Boolean,
    )

    data class XxtExam(val id: String, val title: String, val courseName: String, val startTime: String, val endTime: String, val status: String)

    /** 课程通知（公告栏）。 */
    data class XxtNotice(
        val id: String,
        val title: String,
        val content: String,
        val senderName: String,
        val sendTime: String,
        val top: Boolean,
        val isRead: Boolean,
        val hasAttachment: Boolean,
    )

    data class XxtQuestion(val title: String, val type: String, val myAnswer: String, val rightAnswer: String, val score: String)

    /** 最近一次登录被要求的滑块；登录页据此弹出验证。 */
    @Volatile var pendingCaptcha: XxtCaptchaData? = null
        private set

    /** 滑块通过后得到的 validate，下一次登录自动带上。 */
    @Volatile private var pendingValidate: String? = null

    private fun base(): String = endpoints.xxtBase

    private fun sidHeaders(sid: String? = null): Map<String, String> {
        val id = sid?.takeIf { it.isNotEmpty() } ?: prefs.xxtCurrentAccount
        return if (id.isEmpty()) emptyMap() else mapOf("X-Student-Id" to id)
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private suspend fun call(method: String, path: String, body: JSONObject? = null, sid: String? = null): JSONObject {
        val r = client.send(base(), method, path, body, sidHeaders(sid))
        val json = r.json()
        // A non-2xx reply without its own success flag counts as a failure.
        if (!json.has("success")) json.put("success", r.status in 200..299)
        return json
    }

    private fun JSONObject.msg(): String? = optString("message").takeIf { it.isNotEmpty() }

    private suspend fun simple(method: String, path: String, body: JSONObject? = null, sid: String? = null): XxtResult = try {
        val j = call(method, path, body, sid)
        XxtResult(j.optBoolean("success"), j.msg())
    } catch (e: Exception) {
        XxtResult(false, "网络异常：${e.message.orEmpty()}")
    }

    // ── 登录与资料 ──

    suspend fun login(username: String, password: String, validate: String? = null): XxtLoginResult = try {
        val body = JSONObject().put("username", username).put("password", password)
        val v = validate ?: pendingValidate.also { pendingValidate = null }
        if (!v.isNullOrEmpty()) body.put("validate", v)
        val j = call("POST", "/api/xxt/login", body, sid = "")
        val captcha = j.optJSONObject("captcha")?.let { c ->
            XxtCaptchaData(
                raw = c.toString(),
                key = c.optString("key"),
                token = c.optString("token"),
                idv = c.optString("idv"),
                background = c.optString("background"),
                slider = c.optString("slider"),
                width = c.optInt("width", 280),
                sliderY = c.optInt("sliderY"),
            )
        }
        pendingCaptcha = captcha
        XxtLoginResult(
            success = j.optBoolean("success"),
            message = j.msg(),
            studentId = j.optString("studentId").takeIf { it.isNotEmpty() },
            profile = j.optJSONObject("profile")?.let(::profileOf),
            cookies = cookiesOf(j.optJSONArray("cookies")),
            heightLightReason = j.optString("heightLightReason"),
            courseId = j.optString("courseId"),
            captcha = captcha,
        )
    } catch (e: Exception) {
        XxtLoginResult(false, "网络异常：${e.message.orEmpty()}")
    }

    /** 提交滑块位置 [x]（0..[width]）；通过后得到 validate，用于重新登录。 */
    suspend fun captchaVerify(
        x: Double,
        raw: String,
        validate: String,
        width: Int = 280,
        token: String? = null,
        idv: String? = null,
    ): XxtCaptchaResult = try {
        val body = JSONObject().put("x", x).put("width", width).put("key", validate)
            .put("captcha", runCatching { JSONObject(raw) }.getOrDefault(JSONObject()))
        token?.let { body.put("token", it) }
        idv?.let { body.put("idv", it) }
        val j = call("POST", "/api/xxt/captcha/verify", body, sid = "")
        val v = j.optString("validate").takeIf { it.isNotEmpty() }
        if (j.optBoolean("success") && v != null) pendingValidate = v
        XxtCaptchaResult(j.optBoolean("success"), v, j.msg())
    } catch (e: Exception) {
        XxtCaptchaResult(false, message = "网络异常：${e.message.orEmpty()}")
    }

    suspend fun refreshProfile(studentId: String): XxtProfileResult = try {
        val j = call("GET", "/api/xxt/profile", sid = studentId)
        XxtProfileResult(j.optBoolean("success"), j.msg(), j.optJSONObject("profile")?.let(::profileOf))
    } catch (e: Exception) {
        XxtProfileResult(false, "网络异常：${e.message.orEmpty()}")
    }

    /** 头像地址；取不到时为空串。 */
    suspend fun getUserAvatar(studentId: String): String = try {
        call("GET", "/api/xxt/avatar", sid = studentId).optString("url")
    } catch (e: Exception) {
        ""
    }

    suspend fun logout(studentId: String): XxtResult = simple("POST", "/api/xxt/logout", sid = studentId)

    /** 用登录得到的 Cookie 取资料（账号绑定页）。 */
    suspend fun fetchProfile(cookies: List<XxtCookie>): XxtUserProfile? {
        val j = client.send(base(), "GET", "/api/xxt/profile", headers = cookieHeaders(cookies)).json()
        val p = j.optJSONObject("profile") ?: return null
        return XxtUserProfile(p.optString("name").takeIf { it.isNotEmpty() }, p.optString("avatar").takeIf { it.isNotEmpty() })
    }

    /** 用登录得到的 Cookie 取课程（账号绑定页）；失败抛出。 */
    suspend fun fetchCourses(cookies: List<XxtCookie>): List<XxtCourse> {
        val r = client.send(base(), "GET", "/api/xxt/courses", headers = cookieHeaders(cookies))
        if (r.status !in 200..299) throw ApiException(r.json().optString("message", "获取课程失败"), r.status, r.body)
        return XxtParsers.parseCourses(r.body).items.map {
            XxtCourse(it.courseId, it.raw["clazzId"]?.toString().orEmpty(), it.raw["cpi"]?.toString().orEmpty(), it.name, it.teacher)
        }
    }

    suspend fun getBackendVersion(): BackendVersionResult = try {
        val j = call("GET", "/api/xxt/version")
        BackendVersionResult(j.optBoolean("success"), j.optString("version"), j.msg())
    } catch (e: Exception) {
        BackendVersionResult(false, message = "网络异常：${e.message.orEmpty()}")
    }

    suspend fun getFeatures(): XxtFeatures? = try {
        val j = call("GET", "/api/xxt/features")
        if (!j.optBoolean("success")) null else XxtFeatures(
            j.optBoolean("brush"),
            j.optInt("maxWorkers", 3),
            strings(j.optJSONArray("taskTypes")),
        )
    } catch (e: Exception) {
        null
    }

    // ── 课程、章节与任务点 ──

    suspend fun getCourses(force: Boolean = false): XxtParseResult<XxtCourseItem> =
        cached("courses", "/api/xxt/courses", XxtCacheTtl.COURSES, force) { XxtParsers.parseCourses(it) }

    /** 课程概要（含 classId/cpi），供刷课页使用。 */
    suspend fun getCourseBriefs(force: Boolean = false): XxtParseResult<XxtCourseBrief> = getCourses(force).map {
        XxtCourseBrief(
            courseId = it.courseId,
            classId = it.raw["clazzId"]?.toString().orEmpty(),
            cpi = it.raw["cpi"]?.toString().orEmpty(),
            courseName = it.name,
            teacher = it.teacher,
            imageUrl = it.imageUrl,
            className = it.className,
            isStart = it.raw["isStart"] == true,
        )
    }

    suspend fun getChapters(courseId: String, classId: String, cpi: String): XxtChaptersResult = try {
        val j = call("GET", "/api/xxt/chapters?courseId=${enc(courseId)}&classId=${enc(classId)}&cpi=${enc(cpi)}")
        XxtChaptersResult(j.optBoolean("success"), j.msg(), chaptersOf(j.optJSONArray("chapters"), 1, ""))
    } catch (e: Exception) {
        XxtChaptersResult(false, "网络异常：${e.message.orEmpty()}")
    }

    suspend fun getCoursePoints(chapterId: String, courseId: String, classId: String, cpi: String): XxtPointsResult = try {
        val j = call(
            "GET",
            "/api/xxt/points?chapterId=${enc(chapterId)}&courseId=${enc(courseId)}&classId=${enc(classId)}&cpi=${enc(cpi)}",
        )
        val arr = j.optJSONArray("points") ?: JSONArray()
        val points = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { p ->
            XxtCoursePoint(
                type = p.optString("type"),
                jobId = p.optString("jobId"),
                objectId = p.optString("objectId"),
                title = p.optString("title"),
                duration = p.optString("duration"),
                playTime = p.optString("playTime"),
                isPassed = p.optBoolean("isPassed"),
            )
        }
        XxtPointsResult(j.optBoolean("success"), j.msg(), points)
    } catch (e: Exception) {
        XxtPointsResult(false, "网络异常：${e.message.orEmpty()}")
    }

    /** 完成一个任务点（视频看完 / 文档读完）。 */
    suspend fun completePoint(chapterId: String, courseId: String, classId: String, cpi: String, point: XxtCoursePoint): XxtResult =
        simple(
            "POST", "/api/xxt/points/complete",
            JSONObject().put("chapterId", chapterId).put("courseId", courseId).put("classId", classId).put("cpi", cpi)
                .put("jobId", point.jobId).put("objectId", point.objectId).put("type", point.type),
        )

    /**
     * 刷完一个章节：逐个完成未通过、且类型在 [taskTypes] 内的任务点。
     * 已通过的计 skip，类型未启用的计 warn。
     */
    suspend fun runChapter(chapter: XxtCourseChapter, brief: XxtCourseBrief, taskTypes: Set<String>): XxtCourseRunResult {
        val log = mutableListOf<String>()
        val pts = getCoursePoints(chapter.chapterId, brief.courseId, brief.classId, brief.cpi)
        if (!pts.success) return XxtCourseRunResult(false, listOf("「${chapter.title}」读取任务点失败：${pts.message.orEmpty()}"), errorCount = 1)
        if (pts.points.isEmpty()) return XxtCourseRunResult(true, listOf("「${chapter.title}」没有任务点"), empty = true)
        var ok = 0; var skip = 0; var err = 0; var warn = 0
        for (p in pts.points) {
            when {
                p.isPassed -> { skip++; log += "跳过（已完成）：${p.title}" }
                p.type !in taskTypes -> { warn++; log += "未启用的类型 ${p.type}：${p.title}" }
                else -> {
                    val r = completePoint(chapter.chapterId, brief.courseId, brief.classId, brief.cpi, p)
                    if (r.success) { ok++; log += "完成：${p.title}" } else { err++; log += "失败：${p.title} ${r.message.orEmpty()}" }
                }
            }
        }
        return XxtCourseRunResult(err == 0, log, err, ok, skip, err, warn)
    }

    // ── 签到 ──

    suspend fun getActivities(studentId: String? = null): XxtActivitiesResult = try {
        val j = call("GET", "/api/xxt/activities", sid = studentId)
        val arr = j.optJSONArray("activities") ?: JSONArray()
        XxtActivitiesResult(
            j.optBoolean("success"),
            j.msg(),
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map(::activityOf),
            j.optString("ipBanNotice").takeIf { it.isNotEmpty() },
        )
    } catch (e: Exception) {
        XxtActivitiesResult(false, "网络异常：${e.message.orEmpty()}")
    }

    /** 一键签到：后端替当前账号签完所有能自动完成的进行中签到。 */
    suspend fun autoSign(studentId: String?): XxtResult = simple("POST", "/api/xxt/auto-sign", JSONObject(), sid = studentId)

    suspend fun signNormal(activity: XxtActivity): XxtResult = sign(activity.activeId, "normal", JSONObject())

    /** 扫码签到：[activeId]/[enc] 来自二维码（见 parseXxtQr）。 */
    suspend fun signQr(activeId: String, enc: String): XxtResult = sign(activeId, "qr", JSONObject().put("enc", enc))

    suspend fun signLocation(activity: XxtActivity, latitude: Double, longitude: Double, address: String): XxtResult =
        sign(activity.activeId, "location", JSONObject().put("latitude", latitude).put("longitude", longitude).put("address", address))

    /** 拍照签到：[pictureBase64] 为 JPEG 的 base64。 */
    suspend fun signPhoto(activity: XxtActivity, pictureBase64: String): XxtResult =
        sign(activity.activeId, "photo", JSONObject().put("picture", pictureBase64))

    /** 手势 / 签到码签到。 */
    suspend fun signCode(activity: XxtActivity, code: String): XxtResult =
        sign(activity.activeId, activity.type, JSONObject().put("code", code))

    private suspend fun sign(activeId: String, kind: String, body: JSONObject): XxtResult =
        simple("POST", "/api/xxt/sign", body.put("activeId", activeId).put("kind", kind))

    suspend fun getSignHistory(): XxtParseResult<XxtNoticeItem> = parsed("/api/xxt/sign-history") { XxtParsers.parseNotices(it) }

    /** 自动签到配置；锁定密码不对时返回 null。 */
    suspend fun getAutoSignConfig(lockPassword: String): JSONObject? = try {
        val j = call("POST", "/api/xxt/auto-sign/config/get", JSONObject().put("password", lockPassword))
        if (j.optBoolean("success")) j.optJSONObject("config") else null
    } catch (e: Exception) {
        null
    }

    suspend fun saveAutoSignConfig(config: JSONObject, lockPassword: String): XxtResult =
        simple("PUT", "/api/xxt/auto-sign/config", JSONObject().put("config", config).put("password", lockPassword))

    /** 清掉今日“已执行”标记，让自动签到今天还能再跑一次。 */
    suspend fun resetAutoSignToday(lockPassword: String): XxtResult =
        simple("POST", "/api/xxt/auto-sign/reset-today", JSONObject().put("password", lockPassword))

    // ── 作业、考试、消息、讨论、收藏 ──

    suspend fun getWorks(force: Boolean = false): XxtParseResult<XxtWorkItem> =
        cached("works", "/api/xxt/works", XxtCacheTtl.WORKS, force) { XxtParsers.parseWorks(it) }

    suspend fun getExams(force: Boolean = false): XxtParseResult<XxtExamItem> =
        cached("exams", "/api/xxt/exams", XxtCacheTtl.EXAMS, force) { XxtParsers.parseExams(it) }

    /** 收件箱消息。 */
    suspend fun getNotices(force: Boolean = false): XxtParseResult<XxtNoticeItem> =
        cached("notices", "/api/xxt/inbox", XxtCacheTtl.NOTICES, force) { XxtParsers.parseNotices(it) }

    suspend fun getWorkDetail(id: String): XxtParseResult<XxtWorkItem> =
        parsed("/api/xxt/works/${enc(id)}") { XxtParsers.parseWorks(it) }

    suspend fun getExamDetail(id: String): XxtParseResult<XxtExamItem> =
        parsed("/api/xxt/exams/${enc(id)}") { XxtParsers.parseExams(it) }

    suspend fun markNoticeRead(id: String): XxtResult {
        val r = simple("POST", "/api/xxt/inbox/${enc(id)}/read")
        if (r.success) dropCache("notices")
        return r
    }

    /** 课程通知（公告栏）。 */
    suspend fun getCourseNotices(): XxtParseResult<XxtNotice> = parsed("/api/xxt/notices") { XxtParsers.parseNotices(it) }.map { n ->
        XxtNotice(
            id = n.id,
            title = n.title,
            content = n.body,
            senderName = n.raw["senderName"]?.toString().orEmpty(),
            sendTime = n.createdAtMillis?.let { java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA).format(java.util.Date(it)) }.orEmpty(),
            top = n.raw["top"] == true,
            isRead = n.read,
            hasAttachment = n.raw["hasAttachment"] == true,
        )
    }

    suspend fun getDiscussions(): XxtParseResult<XxtNoticeItem> = parsed("/api/xxt/discussions") { XxtParsers.parseNotices(it) }

    suspend fun markDiscussionRead(id: String): XxtResult = simple("POST", "/api/xxt/discussions/${enc(id)}/read")

    suspend fun getFavorites(): XxtFavorites? = try {
        val r = client.send(base(), "GET", "/api/xxt/favorites", headers = sidHeaders())
        val j = r.json()
        if (!j.optBoolean("success")) null else XxtFavorites(
            XxtParsers.parseWorks(j.optJSONArray("works")?.toString() ?: "[]").items,
            XxtParsers.parseExams(j.optJSONArray("exams")?.toString() ?: "[]").items,
            XxtParsers.parseNotices(j.optJSONArray("topics")?.toString() ?: "[]").items,
        )
    } catch (e: Exception) {
        null
    }

    /** [kind] 为 work / exam / topic。 */
    suspend fun addFavorite(kind: String, id: String): XxtResult =
        simple("POST", "/api/xxt/favorites", JSONObject().put("kind", kind).put("id", id))

    suspend fun removeFavorite(kind: String, id: String): XxtResult =
        simple("DELETE", "/api/xxt/favorites/${enc(kind)}/${enc(id)}")

    // ── 好友 ──

    suspend fun getFriends(): XxtFriendsResult = try {
        val j = call("GET", "/api/xxt/friends")
        val arr = j.optJSONArray("friends") ?: JSONArray()
        XxtFriendsResult(
            j.optBoolean("success"), j.msg(), j.optString("shareCode"),
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                XxtFriend(it.optString("studentId"), it.optString("name"), it.optBoolean("sessionExpired"))
            },
        )
    } catch (e: Exception) {
        XxtFriendsResult(false, "网络异常：${e.message.orEmpty()}")
    }

    /** 按对方的分享码加好友。 */
    suspend fun addFriend(code: String): XxtResult = simple("POST", "/api/xxt/friends", JSONObject().put("code", code))

    suspend fun removeFriend(studentId: String): XxtResult = simple("DELETE", "/api/xxt/friends/${enc(studentId)}")

    // ── 预设位置与图片 ──

    suspend fun getPresets(): XxtPresetsResult = try {
        val j = call("GET", "/api/xxt/presets")
        XxtPresetsResult(j.optBoolean("success"), j.msg(), if (j.optBoolean("success")) presetsOf(j) else null)
    } catch (e: Exception) {
        XxtPresetsResult(false, "网络异常：${e.message.orEmpty()}")
    }

    /** 同 [getPresets]，失败时抛出。 */
    suspend fun getPresetAddresses(): XxtPresets {
        val j = call("GET", "/api/xxt/presets")
        if (!j.optBoolean("success")) throw ApiException(j.msg() ?: "获取预设失败")
        return presetsOf(j)
    }

    suspend fun addPresetAddress(title: String, text: String, latitude: Double, longitude: Double): XxtResult =
        simple(
            "POST", "/api/xxt/presets/addresses",
            JSONObject().put("title", title).put("text", text).put("latitude", latitude).put("longitude", longitude),
        )

    suspend fun delPresetAddress(id: String): XxtResult = simple("DELETE", "/api/xxt/presets/addresses/${enc(id)}")

    suspend fun addPresetPicture(title: String, base64: String): XxtResult =
        simple("POST", "/api/xxt/presets/pictures", JSONObject().put("title", title).put("data", base64))

    suspend fun delPresetPicture(id: String): XxtResult = simple("DELETE", "/api/xxt/presets/pictures/${enc(id)}")

    // ── 内部 ──

    private suspend fun <T> parsed(path: String, parse: (String) -> XxtParseResult<T>): XxtParseResult<T> = try {
        val r = client.send(base(), "GET", path, headers = sidHeaders())
        parse(r.body)
    } catch (e: Exception) {
        XxtParseResult(error = "网络异常：${e.message.orEmpty()}")
    }

    private fun cacheKey(domain: String) = "xxt_cache_${domain}_${prefs.xxtCurrentAccount}"

    private fun dropCache(domain: String) = prefs.putString(cacheKey(domain), "")

    /** 缓存未过期（且非 [force]）时用缓存原文；请求失败时退回任何已有缓存。 */
    private suspend fun <T> cached(
        domain: String,
        path: String,
        ttl: Long,
        force: Boolean,
        parse: (String) -> XxtParseResult<T>,
    ): XxtParseResult<T> {
        val now = System.currentTimeMillis()
        val saved = prefs.getString(cacheKey(domain))?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (!force && saved != null && now - saved.optLong("at") < ttl) return parse(saved.optString("body"))
        return try {
            val r = client.send(base(), "GET", path, headers = sidHeaders())
            val result = parse(r.body)
            if (r.status in 200..299 && result.ok) {
                prefs.putString(cacheKey(domain), JSONObject().put("at", now).put("body", r.body).toString())
            }
            result
        } catch (e: Exception) {
            saved?.let { parse(it.optString("body")) }?.takeIf { it.ok }
                ?: XxtParseResult(error = "网络异常：${e.message.orEmpty()}")
        }
    }

    private fun cookieHeaders(cookies: List<XxtCookie>): Map<String, String> =
        mapOf("Cookie" to cookies.joinToString("; ") { "${it.name}=${it.value}" })

    private fun cookiesOf(arr: JSONArray?): List<XxtCookie> = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }.map {
        XxtCookie(
            it.optString("name"), it.optString("value"), it.optString("domain"), it.optString("path", "/"),
            it.optLong("expires"), it.optBoolean("secure"), it.optBoolean("httpOnly"),
        )
    }

    private fun profileOf(p: JSONObject): XxtProfile = XxtProfile(
        uid = p.optString("uid").takeIf { it.isNotEmpty() },
        fid = p.optString("fid").takeIf { it.isNotEmpty() },
        savedAt = p.optString("savedAt").takeIf { it.isNotEmpty() },
        name = p.optString("name").takeIf { it.isNotEmpty() },
        schoolname = p.optString("schoolname").takeIf { it.isNotEmpty() },
        uname = p.optString("uname").takeIf { it.isNotEmpty() },
        puid = p.optString("puid").takeIf { it.isNotEmpty() },
    )

    private fun activityOf(a: JSONObject): XxtActivity = XxtActivity(
        activeId = a.optString("activeId"),
        name = a.optString("name"),
        courseName = a.optString("courseName"),
        courseId = a.optString("courseId"),
        classId = a.optString("classId"),
        type = a.optString("type", "normal"),
        status = a.optString("status"),
        startTime = a.optLong("startTime"),
        endTime = a.optLong("endTime"),
        signed = a.optBoolean("signed"),
        signStatus = a.optString("signStatus"),
    )

    private fun chaptersOf(arr: JSONArray?, layer: Int, parent: String): List<XxtCourseChapter> =
        (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }.mapIndexed { i, c ->
            val id = c.optString("chapterId")
            XxtCourseChapter(
                chapterId = id,
                title = c.optString("title"),
                knowledgeId = c.optString("knowledgeId", id),
                index = i,
                label = c.optString("label"),
                layer = layer,
                parentNodeId = parent,
                jobCount = c.optInt("jobCount"),
                totalJobCount = c.optInt("totalJobCount"),
                children = chaptersOf(c.optJSONArray("children"), layer + 1, id),
            )
        }

    private fun presetsOf(j: JSONObject): XxtPresets {
        val a = j.optJSONArray("addresses") ?: JSONArray()
        val p = j.optJSONArray("pictures") ?: JSONArray()
        return XxtPresets(
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                XxtPresetAddress(
                    it.optString("id"), it.optString("title"), it.optString("text"),
                    it.optDouble("latitude"), it.optDouble("longitude"), it.optString("slot", "primary"),
                )
            },
            (0 until p.length()).mapNotNull { p.optJSONObject(it) }.map {
                XxtPresetPicture(it.optString("id"), it.optString("title"), it.optString("data"))
            },
        )
    }

    private fun strings(arr: JSONArray?): List<String> = (0 until (arr?.length() ?: 0)).map { arr!!.optString(it) }
}
