package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.ApiException
import com.cyrovio.schedule.core.network.ApiResult
import com.cyrovio.schedule.core.storage.AppPreferences
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * 教务系统（强智 jsxsd）客户端。
 *
 * 登录有三条链路：校内直连（[loginDirect]）、智慧校园 CAS（[casDirectLogin]）、校外 VPN（[vpnLoginFlow]），
 * [login] 按 [LoginMode] 选择或并发竞速。会话 Cookie 只存内存；会话失效时用已存账号静默重登一次。
 * 查询页是 HTML（`table#dataList` 列表、`table#kbtable` 课表格），下拉选项是 `{dm, dmmc}` JSON。
 * 三个地址都来自设置键 [KEY_BASE_URL]/[KEY_CAS_BASE_URL]/[KEY_VPN_BASE_URL]。
 */
class JwApi(private val client: ApiClient, private val prefs: AppPreferences) {

    enum class LoginMode { AUTO, DIRECT, CAS, VPN }
    enum class FailKind { AUTH, NETWORK, SERVER }

    data class LoginResult(
        val success: Boolean,
        val message: String,
        val code: String? = null,
        val failKind: FailKind? = null,
    )

    data class Account(val account: String, val password: String, val casPassword: String, val remember: Boolean)

    data class CascadeOption(val dm: String, val dmmc: String)

    data class ImportedCourse(
        val name: String,
        val position: String,
        val day: Int,
        val startSection: Int,
        val endSection: Int,
        val weeks: List<Int>,
        val teacher: String,
    )

    /** 查询页的课程行与导入课程同形。 */
    typealias AdminClassCourseRow = ImportedCourse

    data class ScheduleResult(
        val courses: List<ImportedCourse>,
        val semesterStartDate: String?,
        val totalWeeks: Int?,
        val complete: Boolean,
    )

    data class QueryScheduleResult(val courses: List<ImportedCourse>)

    data class Grade(
        val index: Int,
        val term: String,
        val courseCode: String,
        val courseName: String,
        val groupName: String,
        val score: String,
        val credit: String,
        val totalHours: String,
        val gpa: String,
        val examType: String,
        val examNature: String,
        val courseAttr: String,
        val supersededScore: String?,
        val xs0101id: String?,
        val jx0404id: String?,
        val cj0708id: String?,
    )

    data class GradeSummary(
        val totalCount: Int,
        val totalCredit: String,
        val avgGpa: String,
        val avgScore: String,
        val failCount: Int,
        val passCount: Int,
    )

    data class GradeResult(val summary: GradeSummary, val grades: List<Grade>)
    data class AllGradesGrouped(val terms: List<String>, val byTerm: Map<String, GradeResult>)

    data class GradeDetailItem(
        val index: Int,
        val finalScore: String,
        val finalRatio: String,
        val labScore: String,
        val labRatio: String,
        val midtermScore: String,
        val midtermRatio: String,
        val regularScore: String,
        val regularRatio: String,
        val totalScore: String,
    )

    data class GradeDetailEntry(val items: List<GradeDetailItem>, val error: String?)

    data class ExamItem(
        val index: Int,
        val campus: String,
        val examCampus: String,
        val examSession: String,
        val courseCode: String,
        val courseName: String,
        val teacher: String,
        val examTime: String,
        val location: String,
        val seatNumber: String,
        val examNumber: String,
        val remark: String,
    )

    data class TrainingPlanCourse(
        val category: String,
        val group: String,
        val courseCode: String,
        val courseName: String,
        val completion: String,
        val nature: String,
        val attribute: String,
        val credit: String,
        val lectureHours: String,
        val practiceHours: String,
        val computerHours: String,
        val exerciseHours: String,
        val experimentHours: String,
        val extraHours: String,
        val totalHours: String,
        val semester: String,
    )

    data class TrainingPlanResult(
        val title: String,
        val target: String,
        val description: String,
        val courses: List<TrainingPlanCourse>,
    )

    @Serializable
    data class TeachingProgressTerm(val index: Int, val term: String, val weeks: List<String>)

    @Serializable
    data class TeachingProgressResult(val terms: List<TeachingProgressTerm>, val symbolLegend: String)

    data class TextbookOrderItem(
        val textbookName: String,
        val isbn: String,
        val author: String,
        val publisher: String,
        val edition: String,
        val unitPrice: String,
        val discount: String,
        val quantity: String,
        val totalPrice: String,
        val term: String,
        val textbookStatus: String = "",
    )

    data class ScheduleChangeItem(
        val index: Int,
        val courseCode: String,
        val courseName: String,
        val teacher: String,
        val className: String,
        val department: String,
        val changeType: String,
        val originalWeeks: String,
        val originalTime: String,
        val originalLocation: String,
        val adjustWeekFrom: String,
        val adjustWeekTo: String,
        val newTime: String,
        val newLocation: String,
        val changeMethod: String,
        val status: String,
    )

    data class ScheduleChangesResult(val items: List<ScheduleChangeItem>)

    @Serializable
    data class JwAnnouncementItem(
        val id: String,
        val title: String,
        val publishTime: String,
        val isRead: Boolean,
        val articleUrl: String = "",
        val visitCount: String = "",
    ) {
        val publishDate: String get() = publishTime.take(10)
    }

    data class JwAnnouncementDetail(val id: String, val title: String, val publishTime: String, val content: String)

    data class AdminClassPageData(
        val kbjcmsid: String,
        val semesters: List<CascadeOption>,
        val departments: List<CascadeOption>,
        val grades: List<CascadeOption>,
        val currentSemester: String,
        val currentTerm: String,
    )

    /** 一间教室的占用：occupied[星期 0..6][时段列，见 ClassroomLogic.SLOT_COLUMNS]。 */
    data class ClassroomOccupancy(val room: String, val occupied: List<List<Boolean>>)

    /** 会话失效（消息含“登录”，页面据此转去重新登录）。 */
    class JwUnauthorized : Exception("教务登录已失效，请重新登录")

    companion object {
        const val KEY_BASE_URL = "jw_base_url"
        const val KEY_CAS_BASE_URL = "jw_cas_base_url"
        const val KEY_VPN_BASE_URL = "jw_vpn_base_url"
        const val DEFAULT_BASE_URL = "http://jwxt.ahut.edu.cn"
        const val DEFAULT_CAS_BASE_URL = "https://cas.ahut.edu.cn"
        const val DEFAULT_VPN_BASE_URL = "https://webvpn.ahut.edu.cn"
        /** VPN 门户下转发到教务系统的路径前缀。 */
        const val VPN_JW_PREFIX = "/http/jwxt"
        const val PAGE_LAB_SCHEDULE = "xssykb_query"

        private const val KEY_ACCOUNT = "jw_account"
        private const val FORM = "application/x-www-form-urlencoded"

        /** 教务密码需修改的提示（初始密码 / 弱密码）。 */
        private val PASSWORD_CHANGE_HINTS = listOf("修改密码", "初始密码")

        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        /** `table#dataList` 的表头与各行单元格（原始 HTML）。 */
        fun parseDataTable(html: String): Pair<List<String>, List<List<String>>> {
            val table = Regex("""<table[^>]*id="dataList"[^>]*>(.*?)</table>""", RegexOption.DOT_MATCHES_ALL)
                .find(html)?.groupValues?.get(1) ?: return emptyList<String>() to emptyList()
            val rows = Regex("""<tr[^>]*>(.*?)</tr>""", RegexOption.DOT_MATCHES_ALL).findAll(table).map { it.groupValues[1] }.toList()
            val head = rows.firstOrNull()?.let { r ->
                Regex("""<th[^>]*>(.*?)</th>""", RegexOption.DOT_MATCHES_ALL).findAll(r).map { text(it.groupValues[1]) }.toList()
            }.orEmpty()
            val body = rows.drop(1).map { r ->
                Regex("""<td[^>]*>(.*?)</td>""", RegexOption.DOT_MATCHES_ALL).findAll(r).map { it.groupValues[1] }.toList()
            }.filter { it.isNotEmpty() }
            return head to body
        }

        /** 去标签、解实体、压空白。 */
        fun text(html: String): String = html
            .replace(Regex("""<br\s*/?>""", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), "")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
            .lines().joinToString("\n") { it.trim() }.trim()

        /** 按表头名取列，缺列为空串。 */
        private fun rowsByHeader(html: String): List<(String) -> String> {
            val (head, rows) = parseDataTable(html)
            return rows.map { cells -> { name: String -> head.indexOf(name).let { if (it < 0) "" else text(cells.getOrElse(it) { "" }) } } }
        }

        private fun divText(html: String, id: String): String =
            Regex("""<div[^>]*id="$id"[^>]*>(.*?)</div>""", RegexOption.DOT_MATCHES_ALL).find(html)?.groupValues?.get(1)?.let { text(it) }.orEmpty()

        /**
         * 解析课表格 `table#kbtable`：列为星期一..日，单元格 `div.kbcontent` 内多门课以 `-----` 分隔，
         * 每门课为 名称 + `font[title=老师]` + `font[title=周次(节次)]`（如 `1-8,10-16(周)[01-02节]`）+ `font[title=教室]`。
         */
        fun parseCourseGrid(html: String): List<ImportedCourse> {
            val table = Regex("""<table[^>]*id="kbtable"[^>]*>(.*?)</table>""", RegexOption.DOT_MATCHES_ALL)
                .find(html)?.groupValues?.get(1) ?: return emptyList()
            val out = mutableListOf<ImportedCourse>()
            Regex("""<tr[^>]*>(.*?)</tr>""", RegexOption.DOT_MATCHES_ALL).findAll(table).forEach { row ->
                val cells = Regex("""<td[^>]*>(.*?)</td>""", RegexOption.DOT_MATCHES_ALL).findAll(row.groupValues[1]).map { it.groupValues[1] }.toList()
                cells.forEachIndexed { col, cell ->
                    val content = Regex("""<div[^>]*class="kbcontent"[^>]*>(.*?)</div>""", RegexOption.DOT_MATCHES_ALL)
                        .find(cell)?.groupValues?.get(1) ?: return@forEachIndexed
                    content.split(Regex("-{5,}(<br\\s*/?>)?")).forEach { block ->
                        parseGridCourse(block, col + 1)?.let { out += it }
                    }
                }
            }
            return out
        }

        private fun font(block: String, title: String): String =
            Regex("""<font[^>]*title="${Regex.escape(title)}"[^>]*>(.*?)</font>""", RegexOption.DOT_MATCHES_ALL)
                .find(block)?.groupValues?.get(1)?.let { text(it) }.orEmpty()

        private fun parseGridCourse(block: String, day: Int): ImportedCourse? {
            val name = text(block.substringBefore("<font")).lines().firstOrNull { it.isNotBlank() }?.trim() ?: return null
            val timing = font(block, "周次(节次)")
            val sec = Regex("""\[(\d+)-(\d+)节]""").find(timing)
            return ImportedCourse(
                name = name,
                position = font(block, "教室"),
                day = day,
                startSection = sec?.groupValues?.get(1)?.toInt() ?: 1,
                endSection = sec?.groupValues?.get(2)?.toInt() ?: 1,
                weeks = parseWeeks(timing.substringBefore("[")),
                teacher = font(block, "老师"),
            )
        }

        /** "1-8,10-16(周)" / "1-15(单周)" / "2,4(双周)" → 周次列表。 */
        fun parseWeeks(s: String): List<Int> {
            val odd = s.contains("单"); val even = s.contains("双")
            val weeks = sortedSetOf<Int>()
            s.substringBefore("(").split(',', '，').forEach { part ->
                val r = part.trim().split('-').mapNotNull { it.trim().toIntOrNull() }
                when (r.size) {
                    1 -> weeks += r[0]
                    2 -> (r[0]..r[1]).forEach { weeks += it }
                }
            }
            return weeks.filter { !(odd && it % 2 == 0) && !(even && it % 2 == 1) }
        }

        fun parseOptions(body: String): List<CascadeOption> {
            val arr = try { JSONArray(body) } catch (e: Exception) { JSONObject(body).optJSONArray("data") ?: JSONArray() }
            return (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { CascadeOption(it.optString("dm"), it.optString("dmmc")) }
            }
        }

        private fun num(s: String): Double? = s.trim().toDoubleOrNull()
        private fun fmt(d: Double): String = "%.2f".format(d)

        /** 按学分加权的绩点/均分；非数值成绩（如“合格”）只计门数。 */
        fun summarize(grades: List<Grade>): GradeSummary {
            val failed = grades.count { g -> num(g.score)?.let { it < 60 } ?: (g.score.contains("不及格") || g.score.contains("不合格")) }
            val credit = grades.sumOf { num(it.credit) ?: 0.0 }
            val scored = grades.filter { num(it.score) != null && num(it.credit) != null }
            val w = scored.sumOf { num(it.credit)!! }
            return GradeSummary(
                totalCount = grades.size,
                totalCredit = fmt(credit),
                avgGpa = if (w > 0) fmt(scored.sumOf { (num(it.gpa) ?: 0.0) * num(it.credit)!! } / w) else "",
                avgScore = if (w > 0) fmt(scored.sumOf { num(it.score)!! * num(it.credit)!! } / w) else "",
                failCount = failed,
                passCount = grades.size - failed,
            )
        }
    }

    /** 并发拉取的成绩明细缓存，键见 [detailKey]。 */
    val gradeDetailCache: MutableMap<String, GradeDetailEntry> = ConcurrentHashMap()

    fun detailKey(xs0101id: String?, jx0404id: String?, cj0708id: String?): String =
        "${xs0101id.orEmpty()}|${jx0404id.orEmpty()}|${cj0708id.orEmpty()}"

    // ─── 会话 ───

    private val cookies = MemoryCookieJar()

    /** 当前教务请求前缀：直连 / CAS 为教务地址，VPN 为门户下的转发路径。 */
    @Volatile private var activeBase: String? = null

    private fun jwBase() = prefs.getString(KEY_BASE_URL).orEmpty().ifBlank { DEFAULT_BASE_URL }.trimEnd('/')
    private fun casBase() = prefs.getString(KEY_CAS_BASE_URL).orEmpty().ifBlank { DEFAULT_CAS_BASE_URL }.trimEnd('/')
    private fun vpnBase() = prefs.getString(KEY_VPN_BASE_URL).orEmpty().ifBlank { DEFAULT_VPN_BASE_URL }.trimEnd('/')
    private fun base() = activeBase ?: jwBase()

    private class MemoryCookieJar : CookieJar {
        private val store = ConcurrentHashMap<String, Cookie>()
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            cookies.forEach { store["${it.domain}|${it.path}|${it.name}"] = it }
        }
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            store.values.removeAll { it.expiresAt < now }
            return store.values.filter { it.matches(url) }
        }
        fun clear() = store.clear()
    }

    private suspend fun call(url: String, method: String = "GET", form: Map<String, String>? = null, referer: String? = null): ApiResult {
        val headers = mutableMapOf("User-Agent" to "Mozilla/5.0 (Linux; Android) AhutSchedule")
        if (referer != null) headers["Referer"] = referer
        val body = form?.entries?.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        return client.raw(url, method, headers, body, if (body != null) FORM else null, cookies, followRedirects = false)
    }

    private fun isExpired(r: ApiResult): Boolean {
        if (r.status in 300..399) return !r.header("Location").orEmpty().contains("xsMain")
        return r.status == 401 || r.body.contains("LoginToXk")
    }

    /**
     * 教务请求：会话失效时用已存账号静默重登并重试一次；仍失效抛 [JwUnauthorized]，非 2xx 抛 [ApiException]。
     */
    private suspend fun jw(path: String, form: Map<String, String>? = null, referer: String? = null): String {
        var r = call(base() + path, if (form != null) "POST" else "GET", form, referer)
        if (isExpired(r)) {
            val acc = loadAccount()
            if (acc == null || acc.password.isEmpty() || !login(acc.account, acc.password, acc.casPassword).success) throw JwUnauthorized()
            r = call(base() + path, if (form != null) "POST" else "GET", form, referer)
            if (isExpired(r)) throw JwUnauthorized()
        }
        if (r.status !in 200..299) throw ApiException("教务系统返回异常（HTTP ${r.status}）", r.status, r.body)
        return r.body
    }

    // ─── 登录 ───

    private fun failFromPage(html: String, fallback: String): LoginResult {
        val msg = Regex("""id="showMsg"[^>]*>(.*?)<""", RegexOption.DOT_MATCHES_ALL).find(html)?.groupValues?.get(1)?.trim()
            ?.ifEmpty { null } ?: fallback
        val code = if (PASSWORD_CHANGE_HINTS.any { msg.contains(it) }) "PASSWORD_CHANGE_REQUIRED" else null
        return LoginResult(false, msg, code, FailKind.AUTH)
    }

    /** 在 [prefix] 下提交教务账号密码（强智 LoginToXk，encoded = base64(账号)%%%base64(密码)）。 */
    private suspend fun submitJwLogin(prefix: String, account: String, password: String): LoginResult {
        val b64 = Base64.getEncoder()
        val encoded = b64.encodeToString(account.toByteArray()) + "%%%" + b64.encodeToString(password.toByteArray())
        val r = call("$prefix/jsxsd/xk/LoginToXk", "POST", mapOf("userAccount" to account, "userPassword" to "", "encoded" to encoded))
        if (r.status in 300..399 && r.header("Location").orEmpty().contains("xsMain")) {
            activeBase = prefix
            return LoginResult(true, "登录成功")
        }
        if (r.status >= 500) return LoginResult(false, "教务系统暂不可用（HTTP ${r.status}）", failKind = FailKind.SERVER)
        return failFromPage(r.body, "账号或密码错误")
    }

    /** 校内直连：直接向教务系统提交账号密码。 */
    suspend fun loginDirect(account: String, password: String): LoginResult = try {
        submitJwLogin(jwBase(), account, password)
    } catch (e: ApiException) {
        LoginResult(false, "校内直连不可达：${e.message}", failKind = FailKind.NETWORK)
    }

    /** 智慧校园 CAS：取登录页 execution → 提交 → 带 ticket 回到教务 sso 入口建立会话。 */
    suspend fun casDirectLogin(account: String, password: String): LoginResult = try {
        val service = jwBase() + "/jsxsd/sso.jsp"
        val loginUrl = casBase() + "/cas/login?service=" + enc(service)
        val page = call(loginUrl)
        val execution = Regex("""name="execution"\s+value="([^"]*)"""").find(page.body)?.groupValues?.get(1).orEmpty()
        val r = call(loginUrl, "POST", mapOf("username" to account, "password" to password, "execution" to execution, "_eventId" to "submit"))
        val location = r.header("Location").orEmpty()
        if (r.status !in 300..399 || !location.contains("ticket=")) {
            val msg = Regex("""id="msg"[^>]*>(.*?)<""").find(r.body)?.groupValues?.get(1)?.trim().orEmpty().ifEmpty { "智慧校园账号或密码错误" }
            LoginResult(false, msg, failKind = FailKind.AUTH)
        } else {
            val back = call(location)
            if (back.status in 300..399 && back.header("Location").orEmpty().contains("xsMain")) {
                activeBase = jwBase()
                LoginResult(true, "登录成功（智慧校园）")
            } else LoginResult(false, "教务系统未接受智慧校园票据", failKind = FailKind.SERVER)
        }
    } catch (e: ApiException) {
        LoginResult(false, "智慧校园不可达：${e.message}", failKind = FailKind.NETWORK)
    }

    /** 校外 VPN：先登录 VPN 门户，再经门户转发登录教务系统。 */
    suspend fun vpnLoginFlow(account: String, vpnPassword: String, jwPassword: String): LoginResult = try {
        val r = call(vpnBase() + "/do-login", "POST", mapOf("username" to account, "password" to vpnPassword))
        val o = r.json()
        if (!o.optBoolean("success")) {
            LoginResult(false, o.optString("error").ifEmpty { "VPN 账号或密码错误" }, failKind = FailKind.AUTH)
        } else {
            submitJwLogin(vpnBase() + VPN_JW_PREFIX, account, jwPassword.ifBlank { vpnPassword })
        }
    } catch (e: ApiException) {
        LoginResult(false, "校外 VPN 不可达：${e.message}", failKind = FailKind.NETWORK)
    }

    /**
     * 登录：[LoginMode.AUTO] 时直连 / CAS / VPN 三链并发，先成功者胜；全部失败时优先给出账号密码类原因。
     * 传入 [remember] 时登录成功即保存账号。
     */
    suspend fun login(
        account: String,
        jwPassword: String,
        casPassword: String = "",
        mode: LoginMode = LoginMode.AUTO,
        remember: Boolean? = null,
    ): LoginResult {
        val channel = Channel<Pair<String, LoginResult>>(3)
        val results = mutableListOf<Pair<String, LoginResult>>()
        var winner: LoginResult? = null
        // 各链路在独立作用域里跑：有链路先成功就不再等其余（阻塞中的请求取消不及时）。
        val attempts = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        var count = 0
        if (mode == LoginMode.AUTO && jwPassword.isNotBlank() || mode == LoginMode.DIRECT) { count++; attempts.launch { LoginDirectAttempt(channel, this@JwApi, account, jwPassword).execute() } }
        if (mode == LoginMode.AUTO || mode == LoginMode.CAS) { count++; attempts.launch { LoginCasAttempt(channel, this@JwApi, account, casPassword, jwPassword).execute() } }
        if (mode == LoginMode.AUTO || mode == LoginMode.VPN) { count++; attempts.launch { LoginVpnAttempt(channel, this@JwApi, account, casPassword, jwPassword).execute() } }
        try {
            while (results.size < count && winner == null) {
                val r = channel.receive()
                results += r
                if (r.second.success) winner = r.second
            }
        } finally {
            attempts.cancel()
        }
        val ok = winner
        if (ok != null) {
            if (remember != null) saveAccount(account, jwPassword, remember, casPassword)
            return ok
        }
        return results.map { it.second }.let { all ->
            all.firstOrNull { it.code != null } ?: all.firstOrNull { it.failKind == FailKind.AUTH } ?: all.firstOrNull()
        } ?: LoginResult(false, "登录失败", failKind = FailKind.NETWORK)
    }

    /** 会话保活：会话失效且有已存账号时重登。 */
    suspend fun ensureSessionAlive(): Boolean {
        val acc = loadAccount() ?: return false
        val r = call(base() + "/jsxsd/framework/xsMain.jsp")
        if (!isExpired(r) && r.status in 200..299) return true
        return login(acc.account, acc.password, acc.casPassword).success
    }

    /** 首页右上角的“姓名(学号)”。 */
    suspend fun fetchStudentName(): String? {
        val html = jw("/jsxsd/framework/xsMain.jsp")
        return Regex("""id="Top1_divLoginName"[^>]*>([^(<（]+)""").find(html)?.groupValues?.get(1)?.trim()?.ifEmpty { null }
    }

    fun saveAccount(account: String, password: String, remember: Boolean, casPassword: String = "") {
        prefs.putString(
            KEY_ACCOUNT,
            JSONObject().put("account", account).put("password", if (remember) password else "")
                .put("casPassword", if (remember) casPassword else "").put("remember", remember).toString(),
        )
    }

    fun loadAccount(): Account? {
        val raw = prefs.getString(KEY_ACCOUNT) ?: return null
        return try {
            val o = JSONObject(raw)
            Account(o.optString("account"), o.optString("password"), o.optString("casPassword"), o.optBoolean("remember", true))
                .takeIf { it.account.isNotEmpty() }
        } catch (e: Exception) { null }
    }

    fun clearAccount() {
        prefs.remove(KEY_ACCOUNT)
        cookies.clear()
        activeBase = null
        gradeDetailCache.clear()
    }

    // ─── 课表 ───

    /**
     * 抓取 [term] 的个人课表。[perWeek] 为 true 时逐周抓取（进度经 [progress] 回报），周次以实际出现的周为准；
     * 否则只取整学期表，周次取自单元格文字。任一周失败时结果 complete = false。
     */
    suspend fun fetchSchedule(term: String, perWeek: Boolean, progress: ((Int, Int) -> Unit)? = null): ScheduleResult {
        val full = jw("/jsxsd/xskb/xskb_list.do", mapOf("xnxq01id" to term, "zc" to ""))
        val start = Regex("""id="xqkssj"[^>]*value="([^"]*)"""").find(full)?.groupValues?.get(1)?.ifEmpty { null }
        val total = Regex("""<select[^>]*id="zc"[^>]*>(.*?)</select>""", RegexOption.DOT_MATCHES_ALL).find(full)?.groupValues?.get(1)
            ?.let { Regex("""value="(\d+)"""").findAll(it).count() }?.takeIf { it > 0 }
        val whole = parseCourseGrid(full)
        if (!perWeek || total == null) return ScheduleResult(whole, start, total, true)
        val weeks = linkedMapOf<ImportedCourse, MutableSet<Int>>()
        var complete = true
        for (w in 1..total) {
            progress?.invoke(w, total)
            val list = try {
                parseCourseGrid(jw("/jsxsd/xskb/xskb_list.do", mapOf("xnxq01id" to term, "zc" to w.toString())))
            } catch (e: JwUnauthorized) { throw e } catch (e: ApiException) { complete = false; continue }
            list.forEach { c -> weeks.getOrPut(c.copy(weeks = emptyList())) { sortedSetOf() } += w }
        }
        return ScheduleResult(weeks.map { (c, ws) -> c.copy(weeks = ws.toList()) }, start, total, complete)
    }

    // ─── 成绩 ───

    /** 全部学期成绩，按学期分组（学期倒序），每组附学分加权汇总。 */
    suspend fun fetchAllGradesGrouped(): AllGradesGrouped {
        val html = jw("/jsxsd/kscj/cjcx_list", mapOf("kksj" to "", "kcxz" to "", "kcmc" to "", "xsfs" to "all"))
        val (head, rows) = parseDataTable(html)
        fun cell(r: List<String>, name: String) = head.indexOf(name).let { if (it < 0) "" else text(r.getOrElse(it) { "" }) }
        val grades = rows.mapIndexed { i, r ->
            val link = r.getOrElse(head.indexOf("成绩")) { "" }
            fun q(k: String) = Regex("""[?&]$k=([^&'"]*)""").find(link)?.groupValues?.get(1)?.ifEmpty { null }
            Grade(
                index = cell(r, "序号").toIntOrNull() ?: (i + 1),
                term = cell(r, "开课学期"),
                courseCode = cell(r, "课程编号"),
                courseName = cell(r, "课程名称"),
                groupName = cell(r, "分组名"),
                score = cell(r, "成绩"),
                credit = cell(r, "学分"),
                totalHours = cell(r, "总学时"),
                gpa = cell(r, "绩点"),
                examType = cell(r, "考核方式"),
                examNature = cell(r, "考试性质"),
                courseAttr = cell(r, "课程属性"),
                supersededScore = cell(r, "原成绩").ifEmpty { null },
                xs0101id = q("xs0101id"), jx0404id = q("jx0404id"), cj0708id = q("cj0708id"),
            )
        }
        val byTerm = grades.groupBy { it.term }.mapValues { (_, g) -> GradeResult(summarize(g), g.sortedWith(GradeIndexComparator())) }
        return AllGradesGrouped(byTerm.keys.sortedDescending(), byTerm)
    }

    /** 单门课的平时/期中/实验/期末分项。 */
    suspend fun fetchGradeDetails(xs0101id: String, jx0404id: String, cj0708id: String, score: String): List<GradeDetailItem> {
        val html = jw("/jsxsd/kscj/pscj_list.do?xs0101id=${enc(xs0101id)}&jx0404id=${enc(jx0404id)}&cj0708id=${enc(cj0708id)}&zcj=${enc(score)}")
        return rowsByHeader(html).mapIndexed { i, c ->
            GradeDetailItem(
                index = c("序号").toIntOrNull() ?: (i + 1),
                finalScore = c("期末成绩"), finalRatio = c("期末成绩比例"),
                labScore = c("实验成绩"), labRatio = c("实验成绩比例"),
                midtermScore = c("期中成绩"), midtermRatio = c("期中成绩比例"),
                regularScore = c("平时成绩"), regularRatio = c("平时成绩比例"),
                totalScore = c("总成绩"),
            )
        }
    }

    /** 按批（批内并发）拉取全部成绩明细，结果与失败原因写入 [gradeDetailCache]。 */
    suspend fun fetchAllGradeDetails(grades: List<Grade>, batchSize: Int = 4) {
        grades.filter { it.xs0101id != null }.chunked(batchSize).forEach { batch ->
            coroutineScope { FetchAllGradeDetailsBatch(batch, this@JwApi).execute(this) }
        }
    }

    // ─── 考试 ───

    private fun parseExams(html: String): List<ExamItem> = rowsByHeader(html).mapIndexed { i, c ->
        ExamItem(
            index = c("序号").toIntOrNull() ?: (i + 1),
            campus = c("校区"), examCampus = c("考试校区"), examSession = c("考试场次"),
            courseCode = c("课程编号"), courseName = c("课程名称"), teacher = c("授课教师"),
            examTime = c("考试时间"), location = c("考场"), seatNumber = c("座位号"),
            examNumber = c("准考证号"), remark = c("备注"),
        )
    }

    /** 期末考试安排。 */
    suspend fun fetchExams(term: String): List<ExamItem> =
        parseExams(jw("/jsxsd/xsks/xsksap_list", mapOf("xnxqid" to term)))

    /** 补考 / 其他考试安排。 */
    suspend fun fetchExamArrangements(term: String): List<ExamItem> =
        parseExams(jw("/jsxsd/xsks/xsbkksap_list", mapOf("xnxqid" to term)))

    // ─── 培养方案 / 教学进度 / 教材 / 调停课 / 公告 ───

    suspend fun fetchTrainingPlan(): TrainingPlanResult {
        val html = jw("/jsxsd/pyfa/topyfamx")
        val courses = rowsByHeader(html).map { c ->
            TrainingPlanCourse(
                category = c("课程体系"), group = c("课程组"), courseCode = c("课程编号"), courseName = c("课程名称"),
                completion = c("完成情况"), nature = c("课程性质"), attribute = c("课程属性"), credit = c("学分"),
                lectureHours = c("讲授学时"), practiceHours = c("实践学时"), computerHours = c("上机学时"),
                exerciseHours = c("习题学时"), experimentHours = c("实验学时"), extraHours = c("课外学时"),
                totalHours = c("总学时"), semester = c("开课学期"),
            )
        }
        return TrainingPlanResult(divText(html, "pyfaTitle"), divText(html, "pymb"), divText(html, "xxsm"), courses)
    }

    suspend fun getTrainingPlan(): TrainingPlanResult = fetchTrainingPlan()

    /** 各学期逐周进度符号（表头 学期, 1..N 周）及页底符号说明。 */
    suspend fun fetchTeachingProgress(): TeachingProgressResult {
        val html = jw("/jsxsd/jxjd/jxjd_list")
        val (head, rows) = parseDataTable(html)
        val weekCols = head.withIndex().filter { it.value.toIntOrNull() != null }.map { it.index }
        val terms = rows.mapIndexed { i, r ->
            fun cell(name: String) = head.indexOf(name).let { if (it < 0) "" else text(r.getOrElse(it) { "" }) }
            TeachingProgressTerm(cell("序号").toIntOrNull() ?: (i + 1), cell("学期"), weekCols.map { text(r.getOrElse(it) { "" }) })
        }
        return TeachingProgressResult(terms, divText(html, "fhsm"))
    }

    suspend fun fetchTextbookTerms(): List<CascadeOption> = parseOptions(jw("/jsxsd/jcgl/xsjc_xnxq"))

    suspend fun fetchTextbookOrders(term: String): List<TextbookOrderItem> =
        rowsByHeader(jw("/jsxsd/jcgl/xsjc_list", mapOf("xnxqid" to term))).map { c ->
            TextbookOrderItem(
                textbookName = c("教材名称"), isbn = c("ISBN"), author = c("作者"), publisher = c("出版社"),
                edition = c("版次"), unitPrice = c("定价"), discount = c("折扣"), quantity = c("册数"),
                totalPrice = c("实洋"), term = c("学期").ifEmpty { term }, textbookStatus = c("教材状态"),
            )
        }

    /** 调停课通知；起止日期（yyyy-MM-dd）为空时由教务系统取默认范围。 */
    suspend fun fetchScheduleChanges(start: String, end: String): ScheduleChangesResult =
        ScheduleChangesResult(rowsByHeader(jw("/jsxsd/tkgl/tktz_list", mapOf("kssj" to start, "jssj" to end))).mapIndexed { i, c ->
            ScheduleChangeItem(
                index = c("序号").toIntOrNull() ?: (i + 1),
                courseCode = c("课程编号"), courseName = c("课程名称"), teacher = c("授课教师"), className = c("上课班级"),
                department = c("开课院系"), changeType = c("调课类型"), originalWeeks = c("原周次"), originalTime = c("原时间"),
                originalLocation = c("原地点"), adjustWeekFrom = c("调整起始周"), adjustWeekTo = c("调整结束周"),
                newTime = c("新时间"), newLocation = c("新地点"), changeMethod = c("调课方式"), status = c("状态"),
            )
        })

    suspend fun fetchScheduleChanges(): List<ScheduleChangeItem> = fetchScheduleChanges("", "").items

    suspend fun fetchJwAnnouncements(): List<JwAnnouncementItem> {
        val (head, rows) = parseDataTable(jw("/jsxsd/xxtz/xxtz_list"))
        return rows.map { r ->
            fun cell(name: String) = head.indexOf(name).let { if (it < 0) "" else text(r.getOrElse(it) { "" }) }
            val titleCell = r.getOrElse(head.indexOf("标题")) { "" }
            val href = Regex("""href="([^"]*)"""").find(titleCell)?.groupValues?.get(1).orEmpty().replace("&amp;", "&")
            JwAnnouncementItem(
                id = Regex("""[?&]id=([^&]*)""").find(href)?.groupValues?.get(1).orEmpty(),
                title = cell("标题"),
                publishTime = cell("发布时间"),
                isRead = cell("状态") == "已读",
                articleUrl = href,
                visitCount = cell("浏览次数"),
            )
        }
    }

    suspend fun getJwAnnouncements(): List<JwAnnouncementItem> = fetchJwAnnouncements()

    suspend fun fetchJwAnnouncement(id: String): JwAnnouncementDetail {
        val html = jw("/jsxsd/xxtz/xxtz_view?id=${enc(id)}")
        return JwAnnouncementDetail(id, divText(html, "title"), divText(html, "time"), divText(html, "content"))
    }

    /** 公告正文（纯文本）。 */
    suspend fun fetchJwAnnouncementDetail(id: String): String = fetchJwAnnouncement(id).content

    // ─── 教学查询（课表查询页为 HTML，下拉为 {dm, dmmc}） ───

    suspend fun getCampuses(): List<CascadeOption> = parseOptions(jw("/jsxsd/kbxx/xqList"))

    suspend fun getBuildings(campusDm: String): List<CascadeOption> = parseOptions(jw("/jsxsd/kbxx/jzwList?xqid=${enc(campusDm)}"))

    suspend fun searchTeacher(keyword: String, term: String): List<CascadeOption> =
        parseOptions(jw("/jsxsd/kbcx/searchTeacher?xnxqh=${enc(term)}&kw=${enc(keyword)}"))

    suspend fun searchClassroom(keyword: String, term: String, campusDm: String?, buildingDm: String?, buildingName: String?): List<CascadeOption> =
        parseOptions(jw("/jsxsd/kbcx/searchClassroom?xnxqh=${enc(term)}&kw=${enc(keyword)}&xqid=${enc(campusDm.orEmpty())}&jzwid=${enc(buildingDm.orEmpty())}&jzwmc=${enc(buildingName.orEmpty())}"))

    suspend fun searchCourse(keyword: String, term: String): List<CascadeOption> =
        parseOptions(jw("/jsxsd/kbcx/searchCourse?xnxqh=${enc(term)}&kw=${enc(keyword)}"))

    suspend fun searchAdminClass(keyword: String, dept: String, grade: String): List<CascadeOption> =
        parseOptions(jw("/jsxsd/kbcx/searchClass?kw=${enc(keyword)}&skyx=${enc(dept)}&sknj=${enc(grade)}"))

    suspend fun adminClassOptions(keyword: String, xy: String, nj: String): List<CascadeOption> = searchAdminClass(keyword, xy, nj)

    private suspend fun gridQuery(path: String, form: Map<String, String>): List<ImportedCourse> =
        parseCourseGrid(jw(path, form, referer = base() + "/jsxsd/kbcx/kbxx_index"))

    suspend fun fetchTeacherSchedule(term: String, teacherDm: String): List<ImportedCourse> =
        gridQuery("/jsxsd/kbcx/kbxx_teacher_ifr", mapOf("xnxqh" to term, "skjs" to teacherDm))

    suspend fun fetchClassroomSchedule(term: String, roomDm: String): List<ImportedCourse> =
        gridQuery("/jsxsd/kbcx/kbxx_classroom_ifr", mapOf("xnxqh" to term, "skjs" to roomDm))

    suspend fun fetchCourseSchedule(term: String, courseDm: String): List<ImportedCourse> =
        gridQuery("/jsxsd/kbcx/kbxx_kc_ifr", mapOf("xnxqh" to term, "kch" to courseDm))

    suspend fun fetchAdminClassPage(): AdminClassPageData {
        val o = JSONObject(jw("/jsxsd/kbcx/kbxx_xzb"))
        fun opts(k: String) = parseOptions(o.optJSONArray(k)?.toString() ?: "[]")
        return AdminClassPageData(o.optString("kbjcmsid"), opts("semesters"), opts("departments"), opts("grades"),
            o.optString("currentSemester"), o.optString("currentTerm"))
    }

    suspend fun adminClassPageData(): AdminClassPageData = fetchAdminClassPage()

    /** 行政班课表（强智 kbxx_xzb_ifr 的 13 个条件，空串表示不限）。 */
    suspend fun fetchAdminClassSchedule(
        xnxqh: String, kbjcmsid: String, skyx: String, sknj: String, skzy: String, skbjid: String, skbj: String,
        zc1: String, zc2: String, skxq1: String, skxq2: String, jc1: String, jc2: String,
    ): List<ImportedCourse> = gridQuery(
        "/jsxsd/kbcx/kbxx_xzb_ifr",
        mapOf("xnxqh" to xnxqh, "kbjcmsid" to kbjcmsid, "skyx" to skyx, "sknj" to sknj, "skzy" to skzy, "skbjid" to skbjid,
            "skbj" to skbj, "zc1" to zc1, "zc2" to zc2, "skxq1" to skxq1, "skxq2" to skxq2, "jc1" to jc1, "jc2" to jc2),
    )

    suspend fun adminClassSchedule(bjmc: String, xn: String, nj: String, xy: String, xqm: String): QueryScheduleResult =
        QueryScheduleResult(fetchAdminClassSchedule(xn.ifEmpty { xqm }, "", xy, nj, "", "", bjmc, "", "", "", "", "", ""))

    suspend fun queryAdminClassSchedule(data: AdminClassPageData, cls: CascadeOption, term: String, college: String, grade: String): List<ImportedCourse> =
        fetchAdminClassSchedule(term.ifEmpty { data.currentSemester }, data.kbjcmsid, college, grade, "", cls.dm, cls.dmmc, "", "", "", "", "", "")

    /** 教室占用（周次、星期均为闭区间）。 */
    suspend fun fetchClassroomOccupancy(
        term: String, campus: String, building: String, weekFrom: String, weekTo: String, dayFrom: String, dayTo: String,
    ): List<ClassroomOccupancy> {
        val arr = JSONArray(jw("/jsxsd/kbxx/jsjy_query2", mapOf("xnxqh" to term, "xqid" to campus, "jzwid" to building,
            "zc1" to weekFrom, "zc2" to weekTo, "xq1" to dayFrom, "xq2" to dayTo)))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val days = o.optJSONArray("occupied") ?: JSONArray()
            ClassroomOccupancy(o.optString("room"), (0 until days.length()).map { d ->
                val slots = days.optJSONArray(d) ?: JSONArray()
                (0 until slots.length()).map { slots.optBoolean(it) }
            })
        }
    }

    // 实验课表等 pkgl/xsktgl 查询页

    fun buildQueryUrl(page: String, term: String, week: String): String =
        base() + "/jsxsd/pkgl/xsktgl/$page?xnxqh=${enc(term)}&zc=${enc(week)}"

    /** 取查询页 HTML；[refererPath] 为 jsxsd 下的来源页路径。 */
    suspend fun hitPage(url: String, refererPath: String): String {
        val b = base()
        require(url.startsWith(b)) { "非教务地址：$url" }
        return jw(url.removePrefix(b), referer = "$b/jsxsd/$refererPath")
    }

    suspend fun queryApiTerms(page: String): List<CascadeOption> = parseOptions(jw("/jsxsd/pkgl/xsktgl/queryTerms?page=${enc(page)}"))

    /** 查询页自带的提示（如“未查询到数据”），没有时为空串。 */
    fun queryErrorMessage(html: String): String =
        Regex("""<div[^>]*class="msg"[^>]*>(.*?)</div>""", RegexOption.DOT_MATCHES_ALL).find(html)?.groupValues?.get(1)?.let { text(it) }.orEmpty()

    suspend fun fetchLabSemesters(): List<CascadeOption> = queryApiTerms(PAGE_LAB_SCHEDULE)

    suspend fun fetchLabSchedule(term: String, week: String): QueryScheduleResult =
        QueryScheduleResult(parseCourseGrid(hitPage(buildQueryUrl(PAGE_LAB_SCHEDULE, term, week), "pkgl/xsktgl/$PAGE_LAB_SCHEDULE")))
}
