/*
 * Stand-in for the school's academic system (强智 jsxsd, JwApi's "jw_base_url") together with the
 * two sign-in routes in front of it: the campus CAS ("jw_cas_base_url", /cas/login + the jsxsd
 * sso.jsp ticket entry) and the WebVPN portal ("jw_vpn_base_url", /do-login + /http/jwxt/… which
 * forwards to the academic system). One HttpServer on 127.0.0.1 (port 0) serves all three.
 * Students, terms, courses, rooms, grades, exams, plan, textbooks, schedule changes and
 * announcements come from a seed (stubs/servers/seeds/jw.json); every page is computed from it:
 * logins check the seeded passwords, schedules/grades/exams are filtered by student and term,
 * searches by keyword, room occupancy from the courses. Terms in the seed are offsets from the
 * term of the run date (0 = current, -1 = previous), computed the way the app does.
 */
package com.cyrovio.schedule.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class JwServer(private val seed: JSONObject, private val today: LocalDate = LocalDate.now()) {

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private val sessions = ConcurrentHashMap<String, String>()      // JSESSIONID -> account
    private val vpnTickets = ConcurrentHashMap<String, String>()    // wengine ticket -> account
    private val casTickets = ConcurrentHashMap<String, String>()    // ST -> account
    private val executions = ConcurrentHashMap.newKeySet<String>()
    private val readNotices = ConcurrentHashMap.newKeySet<String>() // account|id

    /** Requests seen, "METHOD path", for tests that check what the app asked for. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun start(): JwServer {
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { send(ex, 500, "text/plain", it.toString()) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    // ── seed helpers ──

    private fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
    private fun list(key: String) = seed.optJSONArray(key).objs()
    private fun student(account: String) = list("students").firstOrNull { it.getString("account") == account }

    /** Term id for an offset from the run date's term ("2024-2025-1" style, as SemesterStore computes). */
    fun termId(offset: Int): String {
        var s = if (today.monthValue >= 8) today.year else today.year - 1
        var n = if (today.monthValue >= 8) 1 else 2
        repeat(-offset) { if (n == 2) n = 1 else { n = 2; s-- } }
        repeat(offset) { if (n == 1) n = 2 else { n = 1; s++ } }
        return "$s-${s + 1}-$n"
    }

    private fun termOffsets() = list("terms").map { it.getInt("offset") }
    private fun termOf(o: JSONObject) = termId(o.optInt("term"))
    private fun totalWeeks(term: String) = list("terms").firstOrNull { termId(it.getInt("offset")) == term }?.optInt("totalWeeks", 18) ?: 18

    /** Term 1 starts on the first Monday from 1 September, term 2 from 24 February. */
    fun termStart(term: String): LocalDate {
        val (s, e, n) = term.split("-").map { it.toInt() }
        val d = if (n == 1) LocalDate.of(s, 9, 1) else LocalDate.of(e, 2, 24)
        return d.with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))
    }

    private fun weeksOf(spec: String): List<Int> {
        val odd = spec.contains("单"); val even = spec.contains("双")
        return spec.replace("单", "").replace("双", "").split(',').flatMap { p ->
            val r = p.trim().split('-').map { it.trim().toInt() }
            if (r.size == 2) (r[0]..r[1]).toList() else r
        }.filter { !(odd && it % 2 == 0) && !(even && it % 2 == 1) }
    }

    private fun room(dm: String) = list("classrooms").firstOrNull { it.getString("dm") == dm }
    private fun roomName(dm: String) = room(dm)?.getString("name") ?: dm
    private fun coursesIn(term: String) = list("courses").filter { termOf(it) == term }

    private fun resolveTime(s: String) = Regex("""\{term(-?\d+):(\d+):(\d+)\}""").replace(s) { m ->
        termStart(termId(m.groupValues[1].toInt())).plusWeeks(m.groupValues[2].toLong() - 1).plusDays(m.groupValues[3].toLong() - 1).toString()
    }

    // ── plumbing ──

    private class Req(val ex: HttpExchange, val path: String, val params: Map<String, String>) {
        fun p(k: String) = params[k].orEmpty()
        fun cookie(name: String) = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("$name=") }?.substringAfter("=")
    }

    private fun parseForm(s: String): Map<String, String> = s.split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun send(ex: HttpExchange, status: Int, type: String, body: String, headers: Map<String, String> = emptyMap()) {
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.set("Content-Type", type)
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun html(ex: HttpExchange, body: String, headers: Map<String, String> = emptyMap()) =
        send(ex, 200, "text/html; charset=utf-8", "<html><body>$body</body></html>", headers)
    private fun json(ex: HttpExchange, body: Any) = send(ex, 200, "application/json; charset=utf-8", body.toString())
    private fun redirect(ex: HttpExchange, to: String, headers: Map<String, String> = emptyMap()) = send(ex, 302, "text/plain", "", headers + ("Location" to to))

    private fun handle(ex: HttpExchange) {
        val uri = ex.requestURI
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val params = parseForm(uri.rawQuery.orEmpty()) + if (ex.requestMethod == "POST") parseForm(body) else emptyMap()
        requests += "${ex.requestMethod} ${uri.path}"
        val req = Req(ex, uri.path, params)
        when {
            uri.path == "/do-login" -> vpnLogin(req)
            uri.path == "/cas/login" -> casLogin(req)
            uri.path.startsWith(VPN_PREFIX) -> {
                val account = req.cookie("wengine_vpn_ticket")?.let { vpnTickets[it] }
                if (account == null) redirect(ex, "/login") else jw(Req(ex, uri.path.removePrefix(VPN_PREFIX), params), VPN_PREFIX)
            }
            uri.path.startsWith("/jsxsd") -> jw(req, "")
            else -> send(ex, 404, "text/plain", "not found")
        }
    }

    // ── sign-in routes ──

    private fun vpnLogin(r: Req) {
        val s = student(r.p("username"))
        if (s == null || s.getString("casPassword") != r.p("password")) {
            json(r.ex, JSONObject().put("success", false).put("error", "用户名或密码错误"))
        } else {
            val t = UUID.randomUUID().toString()
            vpnTickets[t] = s.getString("account")
            r.ex.responseHeaders.add("Set-Cookie", "wengine_vpn_ticket=$t; Path=/")
            json(r.ex, JSONObject().put("success", true).put("url", "/"))
        }
    }

    private fun casLogin(r: Req) {
        val service = r.p("service")
        if (r.ex.requestMethod == "GET") {
            val e = UUID.randomUUID().toString().also { executions += it }
            return html(r.ex, """<form method="post"><input name="username"/><input type="password" name="password"/><input type="hidden" name="execution" value="$e"/></form>""")
        }
        val s = student(r.p("username"))
        if (!executions.remove(r.p("execution"))) return html(r.ex, """<span id="msg">页面已过期，请刷新</span>""")
        if (s == null || s.getString("casPassword") != r.p("password")) return html(r.ex, """<span id="msg">用户名或密码有误</span>""")
        val st = "ST-" + UUID.randomUUID()
        casTickets[st] = s.getString("account")
        redirect(r.ex, service + (if (service.contains("?")) "&" else "?") + "ticket=" + st)
    }

    private fun newSession(account: String): Map<String, String> {
        val id = UUID.randomUUID().toString().replace("-", "")
        sessions[id] = account
        return mapOf("Set-Cookie" to "JSESSIONID=$id; Path=/")
    }

    // ── the academic system ──

    private fun jw(r: Req, prefix: String) {
        val ex = r.ex
        when (r.path) {
            "/jsxsd/", "/jsxsd" -> return html(ex, """<form action="$prefix/jsxsd/xk/LoginToXk" method="post"></form>""")
            "/jsxsd/xk/LoginToXk" -> {
                val parts = r.p("encoded").split("%%%").map { runCatching { String(Base64.getDecoder().decode(it)) }.getOrDefault("") }
                val s = student(parts.getOrElse(0) { "" })
                return if (s != null && parts.size == 2 && s.getString("password") == parts[1]) {
                    redirect(ex, "$prefix/jsxsd/framework/xsMain.jsp", newSession(s.getString("account")))
                } else html(ex, """<form action="LoginToXk"></form><font color="red" id="showMsg">用户名或密码错误</font>""")
            }
            "/jsxsd/sso.jsp" -> {
                val account = casTickets.remove(r.p("ticket")) ?: return redirect(ex, "$prefix/jsxsd/")
                return redirect(ex, "$prefix/jsxsd/framework/xsMain.jsp", newSession(account))
            }
        }
        val account = r.cookie("JSESSIONID")?.let { sessions[it] } ?: return redirect(ex, "$prefix/jsxsd/")
        val me = student(account)!!
        when (r.path) {
            "/jsxsd/framework/xsMain.jsp" -> html(ex, """<div id="Top1_divLoginName" class="Nsb_top_menu_nc">${me.getString("name")}($account)</div>""")
            "/jsxsd/xskb/xskb_list.do" -> studentSchedule(r, me)
            "/jsxsd/kscj/cjcx_list" -> grades(r, me)
            "/jsxsd/kscj/pscj_list.do" -> gradeDetails(r, me)
            "/jsxsd/xsks/xsksap_list" -> exams(r, me, "final")
            "/jsxsd/xsks/xsbkksap_list" -> exams(r, me, "makeup")
            "/jsxsd/pyfa/topyfamx" -> trainingPlan(r, me)
            "/jsxsd/jxjd/jxjd_list" -> teachingProgress(r, me)
            "/jsxsd/jcgl/xsjc_xnxq" -> json(ex, JSONArray(termOffsets().map { termId(it) }.sortedDescending().map { opt(it, it) }))
            "/jsxsd/jcgl/xsjc_list" -> textbooks(r, me)
            "/jsxsd/tkgl/tktz_list" -> scheduleChanges(r, me)
            "/jsxsd/xxtz/xxtz_list" -> noticeList(r, account)
            "/jsxsd/xxtz/xxtz_view" -> noticeView(r, account)
            "/jsxsd/kbxx/xqList" -> json(ex, JSONArray(list("campuses")))
            "/jsxsd/kbxx/jzwList" -> json(ex, JSONArray(list("buildings").filter { r.p("xqid").isEmpty() || it.getString("campus") == r.p("xqid") }.map { opt(it.getString("dm"), it.getString("dmmc")) }))
            "/jsxsd/kbcx/searchTeacher" -> json(ex, JSONArray(coursesIn(r.p("xnxqh")).filter { it.getString("teacher").contains(r.p("kw")) }
                .map { opt(it.getString("teacherId"), it.getString("teacher")) }.distinctBy { it.toString() }))
            "/jsxsd/kbcx/searchClassroom" -> json(ex, JSONArray(list("classrooms").filter { c ->
                val b = list("buildings").first { it.getString("dm") == c.getString("building") }
                c.getString("name").contains(r.p("kw")) && (r.p("jzwid").isEmpty() || b.getString("dm") == r.p("jzwid")) &&
                    (r.p("xqid").isEmpty() || b.getString("campus") == r.p("xqid"))
            }.map { opt(it.getString("dm"), it.getString("name")) }))
            "/jsxsd/kbcx/searchCourse" -> json(ex, JSONArray(coursesIn(r.p("xnxqh")).filter { it.getString("name").contains(r.p("kw")) || it.getString("code").contains(r.p("kw")) }
                .map { opt(it.getString("code"), it.getString("name")) }.distinctBy { it.toString() }))
            "/jsxsd/kbcx/searchClass" -> json(ex, JSONArray(list("adminClasses").filter {
                it.getString("dmmc").contains(r.p("kw")) && (r.p("skyx").isEmpty() || it.getString("department") == r.p("skyx")) &&
                    (r.p("sknj").isEmpty() || it.getString("grade") == r.p("sknj"))
            }.map { opt(it.getString("dm"), it.getString("dmmc")) }))
            "/jsxsd/kbcx/kbxx_xzb" -> json(ex, JSONObject().put("kbjcmsid", "KBJCMS01")
                .put("semesters", JSONArray(termOffsets().sortedDescending().map { opt(termId(it), termId(it)) }))
                .put("departments", JSONArray(list("departments")))
                .put("grades", JSONArray(list("adminClasses").map { it.getString("grade") }.distinct().sorted().map { opt(it, "${it}级") }))
                .put("currentSemester", termId(0)).put("currentTerm", termId(0)))
            "/jsxsd/kbcx/kbxx_xzb_ifr" -> {
                val classes = list("adminClasses").filter { c ->
                    (r.p("skbjid").isNotEmpty() && c.getString("dm") == r.p("skbjid")) ||
                        (r.p("skbjid").isEmpty() && c.getString("dmmc").contains(r.p("skbj")) &&
                            (r.p("skyx").isEmpty() || c.getString("department") == r.p("skyx")) && (r.p("sknj").isEmpty() || c.getString("grade") == r.p("sknj")))
                }.map { it.getString("dmmc") }
                grid(ex, coursesIn(r.p("xnxqh")).filter { c -> c.getJSONArray("classes").let { a -> (0 until a.length()).any { a.getString(it) in classes } } }, null)
            }
            "/jsxsd/kbcx/kbxx_teacher_ifr" -> grid(ex, coursesIn(r.p("xnxqh")).filter { it.getString("teacherId") == r.p("skjs") }, null)
            "/jsxsd/kbcx/kbxx_classroom_ifr" -> grid(ex, coursesIn(r.p("xnxqh")).filter { it.getString("room") == r.p("skjs") }, null)
            "/jsxsd/kbcx/kbxx_kc_ifr" -> grid(ex, coursesIn(r.p("xnxqh")).filter { it.getString("code") == r.p("kch") }, null)
            "/jsxsd/kbxx/jsjy_query2" -> occupancy(r)
            "/jsxsd/pkgl/xsktgl/queryTerms" -> json(ex, JSONArray(termOffsets().sortedDescending().map { opt(termId(it), termId(it)) }))
            "/jsxsd/pkgl/xsktgl/xssykb_query" -> {
                val labs = coursesIn(r.p("xnxqh")).filter { it.optBoolean("lab") && me.getString("className") in classesOf(it) }
                grid(ex, labs, r.p("zc").toIntOrNull(), if (labs.isEmpty()) "本学期无实验课安排" else null)
            }
            else -> send(ex, 404, "text/plain", "not found")
        }
    }

    private fun opt(dm: String, dmmc: String) = JSONObject().put("dm", dm).put("dmmc", dmmc)
    private fun classesOf(c: JSONObject) = c.getJSONArray("classes").let { a -> (0 until a.length()).map { a.getString(it) } }
    private fun mine(me: JSONObject, c: JSONObject) = me.getString("className") in classesOf(c)

    private fun table(headers: List<String>, rows: List<List<String>>) =
        """<table id="dataList"><tr>${headers.joinToString("") { "<th>$it</th>" }}</tr>""" +
            rows.joinToString("") { r -> "<tr>${r.joinToString("") { "<td>$it</td>" }}</tr>" } + "</table>"

    private fun weekText(weeks: List<Int>): String {
        val runs = mutableListOf<String>()
        var i = 0
        while (i < weeks.size) {
            var j = i
            while (j + 1 < weeks.size && weeks[j + 1] == weeks[j] + 1) j++
            runs += if (i == j) "${weeks[i]}" else "${weeks[i]}-${weeks[j]}"
            i = j + 1
        }
        return runs.joinToString(",")
    }

    /** The 强智 week grid (table#kbtable): one row per major period, one column per weekday. */
    private fun grid(ex: HttpExchange, courses: List<JSONObject>, week: Int?, emptyMsg: String? = null, head: String = "") {
        val shown = courses.filter { week == null || week in weeksOf(it.getString("weeks")) }
        val periods = listOf(1 to 2, 3 to 4, 5 to 6, 7 to 8, 9 to 11)
        val rows = periods.joinToString("") { (ps, pe) ->
            "<tr>" + (1..7).joinToString("") { d ->
                val here = shown.filter { it.getInt("day") == d && it.getInt("start") in ps..pe }
                val blocks = here.joinToString("---------------------<br>") { c ->
                    "${c.getString("name")}<br/><font title=\"老师\">${c.getString("teacher")}</font><br/>" +
                        "<font title=\"周次(节次)\">${weekText(weeksOf(c.getString("weeks")))}(周)[%02d-%02d节]</font><br/>".format(c.getInt("start"), c.getInt("end")) +
                        "<font title=\"教室\">${roomName(c.getString("room"))}</font><br/>"
                }
                "<td>" + (if (blocks.isEmpty()) "&nbsp;" else "<div class=\"kbcontent\">$blocks</div>") + "</td>"
            } + "</tr>"
        }
        val msg = if (shown.isEmpty()) "<div class=\"msg\">${emptyMsg ?: "未查询到数据"}</div>" else ""
        html(ex, "$head<table id=\"kbtable\">$rows</table>$msg")
    }

    private fun studentSchedule(r: Req, me: JSONObject) {
        val term = r.p("xnxq01id")
        val total = totalWeeks(term)
        val head = """<input type="hidden" id="xqkssj" value="${termStart(term)}"/><select id="zc">""" +
            (1..total).joinToString("") { "<option value=\"$it\">第${it}周</option>" } + "</select>"
        grid(r.ex, coursesIn(term).filter { mine(me, it) }, r.p("zc").toIntOrNull(), head = head)
    }

    private fun myGrades(me: JSONObject) = list("grades").filter { it.getString("student") == me.getString("account") }
    private fun gradeIds(g: JSONObject, i: Int) = Triple(g.getString("student"), "JX${g.getString("code")}", "CJ$i")

    private fun grades(r: Req, me: JSONObject) {
        val all = list("grades")
        val rows = myGrades(me).filter { r.p("kksj").isEmpty() || termOf(it) == r.p("kksj") }.mapIndexed { i, g ->
            val (xs, jx, cj) = gradeIds(g, all.indexOf(g))
            val score = "<a href=\"javascript:JsMod('/jsxsd/kscj/pscj_list.do?xs0101id=$xs&jx0404id=$jx&cj0708id=$cj&zcj=${URLEncoder.encode(g.getString("score"), "UTF-8")}',700,500)\">${g.getString("score")}</a>"
            listOf("${i + 1}", termOf(g), g.getString("code"), g.getString("name"), g.optString("group"), score, g.getString("credit"),
                g.getString("hours"), g.getString("gpa"), g.getString("examType"), g.getString("nature"), g.getString("attr"))
        }
        html(r.ex, table(listOf("序号", "开课学期", "课程编号", "课程名称", "分组名", "成绩", "学分", "总学时", "绩点", "考核方式", "考试性质", "课程属性"), rows))
    }

    private fun gradeDetails(r: Req, me: JSONObject) {
        val all = list("grades")
        val g = all.withIndex().firstOrNull { (i, g) -> g.getString("student") == me.getString("account") && gradeIds(g, i) == Triple(r.p("xs0101id"), r.p("jx0404id"), r.p("cj0708id")) }?.value
        val d = g?.optJSONObject("details")
        val rows = if (d == null) emptyList() else listOf(listOf("1", d.optString("regular"), d.optString("regularRatio"), d.optString("midterm"), d.optString("midtermRatio"),
            d.optString("final"), d.optString("finalRatio"), d.optString("lab"), d.optString("labRatio"), g.getString("score")))
        html(r.ex, table(listOf("序号", "平时成绩", "平时成绩比例", "期中成绩", "期中成绩比例", "期末成绩", "期末成绩比例", "实验成绩", "实验成绩比例", "总成绩"), rows))
    }

    private fun exams(r: Req, me: JSONObject, kind: String) {
        val rows = list("exams").filter { it.getString("student") == me.getString("account") && it.getString("kind") == kind && termOf(it) == r.p("xnxqid") }
            .mapIndexed { i, e ->
                listOf("${i + 1}", e.optString("campus"), e.optString("campus"), if (kind == "final") "期末考试" else "补考", e.getString("code"), e.getString("name"),
                    e.getString("teacher"), resolveTime(e.getString("time")), roomName(e.getString("room")), e.optString("seat"), e.optString("number"), e.optString("remark"))
            }
        html(r.ex, table(listOf("序号", "校区", "考试校区", "考试场次", "课程编号", "课程名称", "授课教师", "考试时间", "考场", "座位号", "准考证号", "备注"), rows))
    }

    private fun trainingPlan(r: Req, me: JSONObject) {
        val p = seed.getJSONObject("trainingPlan")
        val passed = myGrades(me).filter { it.getString("score").toDoubleOrNull()?.let { s -> s >= 60 } ?: true }.map { it.getString("code") }.toSet()
        val taking = coursesIn(termId(0)).filter { mine(me, it) }.map { it.getString("code") }.toSet()
        val rows = p.getJSONArray("courses").objs().map { c ->
            val done = when (c.getString("code")) { in passed -> "已修"; in taking -> "在修"; else -> "" }
            val lecture = c.optString("lecture"); val practice = c.optString("practice")
            listOf(c.getString("category"), c.optString("group"), c.getString("code"), c.getString("name"), done, c.optString("nature"), c.optString("attr"),
                c.getString("credit"), lecture, practice, "", "", "", "", "${(lecture.toIntOrNull() ?: 0) + (practice.toIntOrNull() ?: 0)}", c.optString("semester"))
        }
        html(r.ex, """<div id="pyfaTitle">${p.getString("title")}</div><div id="pymb">${p.getString("target")}</div><div id="xxsm">${p.getString("description")}</div>""" +
            table(listOf("课程体系", "课程组", "课程编号", "课程名称", "完成情况", "课程性质", "课程属性", "学分", "讲授学时", "实践学时", "上机学时", "习题学时", "实验学时", "课外学时", "总学时", "开课学期"), rows))
    }

    private fun teachingProgress(r: Req, me: JSONObject) {
        val examWeeks = seed.optJSONArray("examWeeks").let { a -> if (a == null) emptyList() else (0 until a.length()).map { a.getInt(it) } }
        val terms = termOffsets().sortedDescending().map { termId(it) }
        val maxWeeks = terms.maxOf { totalWeeks(it) }
        val rows = terms.mapIndexed { i, t ->
            val mineHere = coursesIn(t).filter { mine(me, it) }
            listOf("${i + 1}", t) + (1..maxWeeks).map { w ->
                when {
                    w > totalWeeks(t) -> ""
                    w in examWeeks -> "K"
                    mineHere.any { w in weeksOf(it.getString("weeks")) } -> "L"
                    else -> "＝"
                }
            }
        }
        html(r.ex, table(listOf("序号", "学期") + (1..maxWeeks).map { "$it" }, rows) + """<div id="fhsm">${seed.optString("teachingProgressLegend")}</div>""")
    }

    private fun textbooks(r: Req, me: JSONObject) {
        val rows = list("textbooks").filter { termOf(it) == r.p("xnxqid") && it.getString("className") == me.getString("className") }.map { b ->
            val total = b.getString("price").toDouble() * b.getString("discount").toDouble() * b.getString("quantity").toDouble()
            listOf(b.getString("name"), b.getString("isbn"), b.getString("author"), b.getString("publisher"), b.getString("edition"),
                b.getString("price"), b.getString("discount"), b.getString("quantity"), "%.2f".format(total), termOf(b), b.optString("status"))
        }
        html(r.ex, table(listOf("教材名称", "ISBN", "作者", "出版社", "版次", "定价", "折扣", "册数", "实洋", "学期", "教材状态"), rows))
    }

    /** Changes for the student's class whose date falls in [kssj, jssj]; default two weeks back to four ahead. */
    private fun scheduleChanges(r: Req, me: JSONObject) {
        val from = r.p("kssj").ifEmpty { null }?.let { LocalDate.parse(it) } ?: today.minusDays(14)
        val to = r.p("jssj").ifEmpty { null }?.let { LocalDate.parse(it) } ?: today.plusDays(28)
        val rows = list("scheduleChanges").filter { c ->
            val d = today.plusDays(c.getLong("dayOffset"))
            c.getString("className") == me.getString("className") && !d.isBefore(from) && !d.isAfter(to)
        }.mapIndexed { i, c ->
            listOf("${i + 1}", c.getString("code"), c.getString("name"), c.getString("teacher"), c.getString("className"), c.getString("department"),
                c.getString("type"), c.getString("originalWeeks"), c.getString("originalTime"), c.getString("originalLocation"), c.getString("adjustWeekFrom"),
                c.getString("adjustWeekTo"), c.getString("newTime"), c.getString("newLocation"), c.getString("method"), c.getString("status"))
        }
        html(r.ex, table(listOf("序号", "课程编号", "课程名称", "授课教师", "上课班级", "开课院系", "调课类型", "原周次", "原时间", "原地点", "调整起始周", "调整结束周", "新时间", "新地点", "调课方式", "状态"), rows))
    }

    private fun noticeList(r: Req, account: String) {
        val rows = list("announcements").sortedBy { -it.getLong("dayOffset") }.map { n ->
            val id = n.getString("id")
            listOf("<a href=\"/jsxsd/xxtz/xxtz_view?id=$id\">${n.getString("title")}</a>", "${today.plusDays(n.getLong("dayOffset"))} 09:00",
                n.optString("views"), if ("$account|$id" in readNotices) "已读" else "未读")
        }
        html(r.ex, table(listOf("标题", "发布时间", "浏览次数", "状态"), rows))
    }

    private fun noticeView(r: Req, account: String) {
        val n = list("announcements").firstOrNull { it.getString("id") == r.p("id") } ?: return send(r.ex, 404, "text/plain", "not found")
        readNotices += "$account|${n.getString("id")}"
        html(r.ex, """<div id="title">${n.getString("title")}</div><div id="time">${today.plusDays(n.getLong("dayOffset"))} 09:00</div><div id="content">${n.getString("content")}</div>""")
    }

    /** Rooms of a building with, per weekday and period column (1-2,3-4,5-6,7-8,9-11,12), whether a course uses them in the weeks asked. */
    private fun occupancy(r: Req) {
        val weeks = (r.p("zc1").toIntOrNull() ?: 1)..(r.p("zc2").toIntOrNull() ?: r.p("zc1").toIntOrNull() ?: 1)
        val days = (r.p("xq1").toIntOrNull() ?: 1)..(r.p("xq2").toIntOrNull() ?: 7)
        val slots = listOf(1 to 2, 3 to 4, 5 to 6, 7 to 8, 9 to 11, 12 to 12)
        val courses = coursesIn(r.p("xnxqh"))
        val rooms = list("classrooms").filter { c ->
            val b = list("buildings").first { it.getString("dm") == c.getString("building") }
            (r.p("jzwid").isEmpty() || b.getString("dm") == r.p("jzwid")) && (r.p("xqid").isEmpty() || b.getString("campus") == r.p("xqid"))
        }
        json(r.ex, JSONArray(rooms.map { room ->
            val occ = (1..7).map { d ->
                JSONArray(slots.map { (s, e) ->
                    d in days && courses.any { c ->
                        c.getString("room") == room.getString("dm") && c.getInt("day") == d && c.getInt("end") >= s && c.getInt("start") <= e &&
                            weeksOf(c.getString("weeks")).any { it in weeks }
                    }
                })
            }
            JSONObject().put("room", room.getString("name")).put("occupied", JSONArray(occ))
        }))
    }

    companion object {
        const val VPN_PREFIX = "/http/jwxt"

        /** The seed file: the run may name another with -Djw.seed=…. */
        fun fromSeedFile(path: String = System.getProperty("jw.seed", "stubs/servers/seeds/jw.json")): JwServer =
            JwServer(JSONObject(File(path).readText()))
    }
}
