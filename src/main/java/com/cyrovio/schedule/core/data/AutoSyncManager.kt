/*
 * Runs one campus data sync: it logs in to the academic system, then fetches the schedule,
 * possibly the next term's schedule, then grades and exams, and saves results into the course,
 * semester, message and daily-cache stores. Schedule fetching is throttled by a JSON state in
 * prefs holding a fingerprint and a count of identical fetches. Grades and exams are throttled per
 * term by timestamped key lists, which are also used to count new items for notifications. An
 * AtomicBoolean lets only one runAutoSync proceed at a time. pullServerCommands runs server client
 * tasks first, then compares a server sequence cursor and may force a sync.
 */
package com.cyrovio.schedule.core.data

import android.util.Log
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.Exam
import com.cyrovio.schedule.core.network.ApiException
import com.cyrovio.schedule.core.network.AppApi
import com.cyrovio.schedule.core.storage.AppPreferences
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 定期校园数据的自动同步。
 *
 * 节流策略同 [DailyCache]：
 *  - 成绩/考试：按 [DailyCache] 的刷新时段判定是否过期；
 *  - 课表：低频刷新——三次结论一致认定稳定 → 之后每 14 天抓一次；手动刷新或新学期重置。
 * 课表用「课程名+星期+起止节次」做课程身份键。
 */
class AutoSyncManager(
    private val prefs: AppPreferences,
    private val courseStore: CourseStore,
    private val semesterStore: SemesterStore,
    private val jwApi: JwApi,
    private val appApi: AppApi,
    private val messageStore: MessageStore,
) {
    companion object {
        const val KEY_AUTO_SYNC_LAST = "campus_auto_sync_last"
        const val KEY_GRADE_CACHE = "campus_grade_cache"
        const val KEY_EXAM_CACHE = "campus_exam_cache"
        const val KEY_PREFETCH_STATE = "campus_prefetch_state"
        const val KEY_SCHEDULE_FETCH_STATE = "campus_schedule_fetch_state"

        // 服务端触发补抓 / 客户端任务 游标键
        const val KEY_SYNC_SEQ = "server_last_sync_command_seq"
        const val KEY_CLIENT_TASK_DONE = "server_client_task_done_ids"
        const val KEY_SCHEDULE_BACKUP = "schedule_backup_before_clear" // 清空课表前快照

        /**
         * Milliseconds in 24 hours, the unit for all interval maths here.
         */
        const val DAY_MS = 86_400_000L

        // 课表低频刷新常量
        const val SCHEDULE_STABLE_THRESHOLD = 3
        /**
         * 14 days, which is 1,209,600,000 ms.
         */
        const val SCHEDULE_LOW_FREQ_MS = 14L * DAY_MS

        /**
         * Re-exported from DailyCache so callers see the same refresh slots that
         * shouldRefreshSchoolData uses.
         */
        val REFRESH_HOURS: List<Int> = DailyCache.REFRESH_HOURS
    }

    /**
     * Shares prefs with this class and receives the encoded grade and exam payloads written after
     * each successful fetch.
     */
    private val dailyCache = DailyCache(prefs)

    /**
     * stableCount counts consecutive fetches in term with an identical fingerprint, and
     * lastFetchTime is the wall-clock ms of the latest one.
     */
    private data class ScheduleFetchState(
        val term: String,
        val stableCount: Int,
        val lastFetchTime: Long,
        val fingerprint: String,
    )

    /**
     * Returns null when nothing is stored or the JSON does not parse. Missing fields fall back to
     * empty strings and 0, so such a state is always below the stability threshold.
     */
    private fun readScheduleFetchState(): ScheduleFetchState? {
        val raw = prefs.getString(KEY_SCHEDULE_FETCH_STATE) ?: return null
        return try {
            val o = JSONObject(raw)
            ScheduleFetchState(
                term = o.optString("term"),
                stableCount = o.optInt("stableCount", 0),
                lastFetchTime = o.optLong("lastFetchTime", 0L),
                fingerprint = o.optString("fingerprint"),
            )
        } catch (e: Exception) { null }
    }

    private fun writeScheduleFetchState(s: ScheduleFetchState) {
        // Overwrites the whole state as a flat four-field JSON object.
        prefs.putString(KEY_SCHEDULE_FETCH_STATE, JSONObject()
            .put("term", s.term).put("stableCount", s.stableCount)
            .put("lastFetchTime", s.lastFetchTime).put("fingerprint", s.fingerprint).toString())
    }

    /**
     * With the state gone, the next decideScheduleFetch reports a first fetch, and
     * updateScheduleFetchState restarts the count at 1.
     */
    fun resetScheduleLowFreqState() { prefs.remove(KEY_SCHEDULE_FETCH_STATE) }

    /** 抓取结论指纹（忽略 weeks 顺序，sort 后稳定指纹） */
    private fun computeScheduleFingerprint(courses: List<JwApi.ImportedCourse>): String {
        // persistCourses relies on this: an empty fingerprint splits to {""}, which matches no
        // course string because every serialized course contains "|".
        if (courses.isEmpty()) return ""
        // Sorting on every field, including the sorted weeks, makes the result independent of the
        // order the server returns. For example, Math on day 2, sections 1–2, room A, teacher T,
        // weeks [3,1,2] becomes "Math|2|1-2|A|T|1,2,3", and courses are joined with "||".
        return courses.sortedWith(compareBy({ it.day }, { it.startSection }, { it.endSection }, { it.name }, { it.position }, { it.teacher }, { it.weeks.sorted().joinToString(",") }))
            .joinToString("||") { c ->
                listOf(c.name, c.day, "${c.startSection}-${c.endSection}", c.position, c.teacher, c.weeks.sorted().joinToString(",")).joinToString("|")
            }
    }

    /** 决定本时段是否抓课表（强制 / 已稳定进入低频 / 首次） */
    private fun decideScheduleFetch(force: Boolean, term: String, hasCourses: Boolean): Pair<Boolean, String> {
        // The checks run in priority order, and the first one that matches decides. Force wins,
        // then an empty term, a missing state and a term change all fetch before stability is
        // considered.
        if (force) return true to "手动刷新"
        if (!hasCourses) return true to "当前学期无课程，首次导入"
        val s = readScheduleFetchState() ?: return true to "无降频状态，首次抓取"
        if (s.term != term) return true to "学期切换，重置降频状态"
        // stableCount values 0, 1 and 2 fetch on every due slot. Only the third identical result
        // moves the term into low-frequency mode.
        if (s.stableCount < SCHEDULE_STABLE_THRESHOLD) return true to "确认中(${s.stableCount}/${SCHEDULE_STABLE_THRESHOLD})"
        val sinceLast = System.currentTimeMillis() - s.lastFetchTime
        if (sinceLast >= SCHEDULE_LOW_FREQ_MS) return true to "已进入降频模式，满 14 天定期复查"
        // Example: stableCount 3 with the last fetch 10 days ago returns false with "10.0" days in
        // the reason.
        return false to "已稳定，降频中（距上次 ${"%.1f".format(sinceLast / DAY_MS.toDouble())} 天，需满 14 天）"
    }

    /**
     * Must run after persistCourses, because persistCourses reads the previous fingerprint that
     * this method overwrites.
     */
    private fun updateScheduleFetchState(term: String, courses: List<JwApi.ImportedCourse>) {
        val fp = computeScheduleFingerprint(courses)
        val s = readScheduleFetchState()
        val now = System.currentTimeMillis()
        writeScheduleFetchState(
            if (s != null && s.term == term) {
                // A matching fingerprint increments the count. A different fingerprint or term
                // restarts it at 1. lastFetchTime is always reset to now, so the 14-day wait
                // restarts after every fetch.
                if (s.fingerprint == fp) ScheduleFetchState(term, s.stableCount + 1, now, fp)
                else ScheduleFetchState(term, 1, now, fp)
            } else ScheduleFetchState(term, 1, now, fp)
        )
    }

    /**
     * 持久化抓取到的课程。
     * 按学期合并：保留本地该学期已有课程的 id/颜色/备注；complete 时移除本学期未被覆盖的教务同步旧课。
     */
    fun persistCourses(term: String, imported: List<JwApi.ImportedCourse>, semesterStartDate: String?, totalWeeks: Int?, complete: Boolean) {
        // An empty import returns before touching any store, so stored courses and semester
        // settings stay as they were.
        if (imported.isEmpty()) return
        val all = courseStore.courses()
        // Names are used as they stand: otherTermCourses is whatever courseStore.filterByTerm
        // returns for term, and all matching and deleting below works only within that list.
        val otherTermCourses = courseStore.filterByTerm(all, term)
        // Several local courses can share one identity key when they differ in position, teacher
        // or weeks.
        val localMap = otherTermCourses.groupBy { CourseKey(it.name, it.day, it.startSection, it.endSection) }

        val prev = readScheduleFetchState()
        val prevFp = if (prev != null && prev.term == term) prev.fingerprint else ""
        val prevKeys = prevFp.split("||").toSet()
        // Local courses whose full serialization equals an entry of the previous fingerprint for
        // this term. This lets earlier imports be recognised even without the sync flag.
        val candidates = otherTermCourses.filter { c ->
            prevKeys.contains(listOf(c.name, c.day, "${c.startSection}-${c.endSection}", c.position, c.teacher, c.weeks.sorted().joinToString(",")).joinToString("|"))
        }
        val managedMap = candidates.groupBy { CourseKey(it.name, it.day, it.startSection, it.endSection) }
        // Only keys with exactly one fingerprint hit mark a course as managed by id. Ambiguous
        // duplicates are left to their own fromAcademicSync flag.
        val managedIdSet = managedMap.values.mapNotNull { g -> if (g.size == 1) g[0].id else null }.toSet()
        // Despite its name, this holds ids of local courses already matched, so two imported
        // courses can never claim the same local one.
        val coveredKeys = mutableSetOf<String>()
        val assignedColor = courseStore.createCourseColorAssigner(all)

        // Rows equal in everything except weeks are merged. For example, weeks [1..8] and [10..16]
        // for the same class become one course with weeks 1–8 and 10–16.
        val grouped = imported.groupBy { listOf(it.name, it.day, it.startSection, it.endSection, it.position, it.teacher) }
        val nextCourses = grouped.values.map { list ->
            val first = list.first()
            first.copy(weeks = list.flatMap { it.weeks }.distinct().sorted())
        }.map { course ->
            val candidatesFor = localMap[CourseKey(course.name, course.day, course.startSection, course.endSection)].orEmpty()
                .filter { it.id !in coveredKeys }
            // Match order: a managed course with the same position and teacher; else the only
            // course with that allocation, even a manual one; else the managed course sharing the
            // most weeks. maxByOrNull takes the first course on a tie.
            val sameAllocation = candidatesFor.filter { it.position == course.position && it.teacher == course.teacher }
            val local = sameAllocation.firstOrNull { isManaged(managedIdSet, it) }
                ?: sameAllocation.singleOrNull()
                ?: candidatesFor.filter { isManaged(managedIdSet, it) }.maxByOrNull { it.weeks.count { w -> course.weeks.contains(w) } }
            // Marking the match here both excludes it from later candidates and drops the old copy
            // when saving.
            if (local != null) coveredKeys.add(local.id)
            // An import with no weeks keeps the local weeks, or falls back to week 1 for a new
            // course.
            val weeks = if (course.weeks.isNotEmpty()) course.weeks else local?.weeks.orEmpty().ifEmpty { listOf(1) }
            // Sections are clamped so start ≥ 1 and end ≥ start, and day is clamped into 1..7. For
            // example, sections 0–0 become 1–1.
            val startSection = course.startSection.coerceAtLeast(1)
            // Reusing the local id keeps its color index and remark. New courses get a fresh id
            // and a color from the assigner built over all existing courses.
            Course(
                id = local?.id ?: courseStore.generateId(),
                name = course.name,
                teacher = course.teacher,
                position = course.position,
                day = course.day.coerceIn(1, 7),
                startSection = startSection,
                endSection = course.endSection.coerceAtLeast(startSection),
                colorIndex = local?.colorIndex ?: assignedColor(course.name),
                remark = local?.remark,
                weeks = if (complete || local == null) weeks else (local.weeks + weeks).distinct().sorted(),
                term = term,
                fromAcademicSync = true,
            )
        }

        // complete 时移除本学期的教务同步旧课；手动添加的课不受影响
        val deleteSet = if (complete) otherTermCourses.filter { isManaged(managedIdSet, it) }.map { it.id }.toSet() else emptySet()
        // Rebuilt courses are appended after the untouched ones, so matched courses move to the
        // end of the saved list.
        courseStore.saveCourses(all.filter { it.id !in coveredKeys && it.id !in deleteSet } + nextCourses)
        // Semester start and total weeks are written only when the fetch supplied them, and total
        // weeks only when positive.
        if (semesterStartDate != null) semesterStore.setSemesterStart(semesterStartDate, term)
        if (totalWeeks != null && totalWeeks > 0) semesterStore.setTotalWeeks(totalWeeks, term)
    }

    /** 本地课程是否认定为"教务同步课程"（带同步标记，或由上次抓取指纹唯一命中）。 */
    private fun isManaged(managedIdSet: Set<String>, course: Course) = course.fromAcademicSync || course.id in managedIdSet

    /** 清空课表前快照当前课表（非空时）。 */
    private fun snapshotScheduleBeforeClear() {
        val cur = prefs.getString("campus_courses") ?: return
        // Only a non-empty, non-"[]" course list is saved, so an already-empty schedule never
        // overwrites an existing snapshot.
        if (cur.isNotEmpty() && cur != "[]") prefs.putString(KEY_SCHEDULE_BACKUP, cur)
    }

    /** 课表为空时从清空前的快照还原，避免首页看起来像课表被删。 */
    fun restoreScheduleIfEmptied() {
        val cur = prefs.getString("campus_courses")
        // Restores only when the whole stored course list is missing, empty or "[]". A partial
        // clear leaves the schedule as it is.
        if (cur.isNullOrEmpty() || cur == "[]") {
            val backup = prefs.getString(KEY_SCHEDULE_BACKUP) ?: return
            if (backup.isEmpty() || backup == "[]") return
            prefs.putString("campus_courses", backup)
            // The backup is removed after use, so each snapshot is restored at most once.
            prefs.remove(KEY_SCHEDULE_BACKUP)
            messageStore.addMessage(
                id = "schedule_restore",
                type = "schedule_update",
                title = "课表已还原",
                content = "检测到课表被清空但未同步成功，已从本地快照还原，避免首页空白。",
            )
        }
    }

    // ---- 成绩 / 考试缓存（按学期键控的 JSON 映射）----

    private fun cacheEntry(key: String, term: String): JSONObject? {
        val raw = prefs.getString(key) ?: return null
        // Returns the per-term object. A missing key or malformed JSON both yield null, which
        // callers treat as never fetched.
        return try { JSONObject(raw).optJSONObject(term) } catch (_: Exception) { null }
    }

    private fun putCacheEntry(key: String, term: String, entry: JSONObject) {
        // Read-modify-write of the whole map. If the stored root does not parse, it is replaced,
        // which drops the other terms' entries.
        val root = try { JSONObject(prefs.getString(key) ?: "{}") } catch (_: Exception) { JSONObject() }
        root.put(term, entry)
        prefs.putString(key, root.toString())
    }

    private fun jsonArrayToList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        // Empty strings are filtered out, so missing or blank array slots never count as known
        // keys.
        return List(arr.length()) { arr.optString(it) }.filter { it.isNotEmpty() }
    }

    // ---- 按刷新时段 + 课程周阈值判定 ----

    /** 缓存时间已过期（或从没抓过）时，才需要实际抓取。 */
    private fun shouldRefreshSchoolData(cacheTime: Long?): Boolean = DailyCache.isStaleAt(cacheTime)

    /**
     * Unknown week means fetch. Otherwise weeks 12 through totalWeeks+4 qualify; with 20 weeks
     * that is weeks 12–24.
     */
    private fun shouldFetchGrades(week: Int?, totalWeeks: Int): Boolean {
        if (week == null) return true
        if (week < 12) return false
        return week <= totalWeeks + 4
    }

    /**
     * Unknown week means fetch. Otherwise weeks 8 through totalWeeks qualify; with 20 weeks that
     * is weeks 8–20.
     */
    private fun shouldFetchExams(week: Int?, totalWeeks: Int): Boolean {
        if (week == null) return true
        if (week < 8) return false
        return week <= totalWeeks
    }

    private val syncing = AtomicBoolean(false)

    /**
     * 执行一次自动同步。force=true 绕过时段节流；同一时刻只允许一次同步。
     */
    suspend fun runAutoSync(force: Boolean = false): SyncResult {
        // A concurrent caller returns at once with ok=true and didSync=false instead of waiting.
        // The finally block clears the flag even on an exception or cancellation.
        if (!syncing.compareAndSet(false, true)) return SyncResult(true, "同步正在进行，已跳过", didSync = false)
        try {
            return runAutoSyncInner(force)
        } finally {
            syncing.set(false)
        }
    }

    private suspend fun runAutoSyncInner(force: Boolean): SyncResult {
        // A non-numeric, zero or negative value is treated as never synced, which makes the data
        // stale.
        val last = prefs.getStringLenient(KEY_AUTO_SYNC_LAST)?.toLongOrNull()?.takeIf { it > 0L }
        if (!force && !shouldRefreshSchoolData(last)) return SyncResult(true, "本时段已自动同步过，跳过", didSync = false)
        val acc = jwApi.loadAccount() ?: return SyncResult(false, "未保存教务账号，跳过自动同步", didSync = false)
        // Blank credentials are handled the same as no saved account.
        if (acc.account.isEmpty() || acc.password.isEmpty()) return SyncResult(false, "未保存教务账号，跳过自动同步", didSync = false)
        val parts = mutableListOf<String>()
        var hadFailure = false

        /** 记录单项失败：协程取消不能被吞进"失败摘要"，
         *  否则 withTimeout / 生命周期取消会拿不到 CancellationException。 */
        fun recordFailure(label: String, e: Throwable) {
            if (e is CancellationException) throw e
            // Any recorded failure makes the result not ok and keeps the sync timestamp unchanged.
            hadFailure = true
            parts.add("$label：${describeCause(e)}")
        }

        try {
            // The CAS password falls back to the main password when it is blank.
            val cas = if (acc.casPassword.isNotBlank()) acc.casPassword else acc.password

            val login = jwApi.login(acc.account, acc.password, cas)
            // A failed login returns before any fetch and writes no timestamp, so the next slot
            // retries.
            if (!login.success) return SyncResult(false, "教务登录失败：${login.message}", didSync = false)

            // 本地姓名缺失、为占位"同学"或为纯数字时，从教务系统补全并上报；失败不影响同步
            runCatching {
                val user = prefs.getUser()
                val realName = user?.realName
                if (user != null && (realName.isNullOrEmpty() || realName == "同学" || Regex("^\\d+$").matches(realName))) {
                    val name = jwApi.fetchStudentName()
                    if (!name.isNullOrEmpty()) {
                        prefs.saveUser(user.copy(realName = name))
                        // Reporting runs only after the local save. If it fails, runCatching
                        // swallows the error, but the saved name stays.
                        appApi.reportRealName(acc.account, name)
                    }
                }
            }.onFailure { if (it is CancellationException) throw it }

            // Step 1：课表（按降频策略决定是否抓取）
            val today = LocalDate.now()
            // All steps use the selected term. The date-derived currentTerm only decides whether
            // to pre-fetch.
            val selectedTerm = semesterStore.syncSelectedTermWithCurrent(today)
            val currentTerm = semesterStore.termFromDate(today)
            val existing = courseStore.courses()
            // Courses with a null term count as belonging to the selected term.
            val hasCourses = existing.any { (it.term ?: selectedTerm) == selectedTerm }
            val (fetch, reason) = decideScheduleFetch(force, selectedTerm, hasCourses)
            if (!fetch) parts.add("课表跳过（$reason）") else {
                try {
                    val res = jwApi.fetchSchedule(selectedTerm, true)
                    // An empty result is a failure that leaves stored courses and fetch state
                    // unchanged.
                    if (res.courses.isNotEmpty()) {
                        // This order matters: persistCourses must read the old fingerprint before
                        // updateScheduleFetchState replaces it.
                        persistCourses(selectedTerm, res.courses, res.semesterStartDate, res.totalWeeks, res.complete)
                        updateScheduleFetchState(selectedTerm, res.courses)
                        parts.add("课表 ${res.courses.size} 门")
                    } else { hadFailure = true; parts.add("课表抓取结果为空（未解析到课程）") }
                } catch (e: Throwable) { recordFailure("课表抓取失败", e) }
            }

            // 选中学期不是当前学期时预抓下学期（本地无课时按梯度间隔触发）
            if (selectedTerm != currentTerm) {
                val nextTerm = semesterStore.nextTerm(selectedTerm)
                val nextTermHasCourse = existing.any { (it.term ?: nextTerm) == nextTerm }
                // Only the interval is used. Long.MAX_VALUE marks dates outside any pre-fetch
                // window, so the block is skipped.
                val (_, minInterval) = preFetchConfig(today, nextTerm)
                minInterval.takeIf { it != Long.MAX_VALUE }?.let { interval ->
                    if (!nextTermHasCourse) {
                        // A term with no recorded attempt uses 0, so the elapsed time is huge and
                        // the fetch runs.
                        val timeSinceLastPreFetch = System.currentTimeMillis() - (preFetchState()[nextTerm] ?: 0L)
                        if (timeSinceLastPreFetch >= interval) {
                            try {
                                val res = jwApi.fetchSchedule(nextTerm, true)
                                // The attempt is recorded on success and on failure, so the
                                // interval throttles retries either way. The next term's schedule
                                // fetch state is never updated here.
                                recordPreFetchAttempt(nextTerm)
                                if (res.courses.isNotEmpty()) {
                                    persistCourses(nextTerm, res.courses, res.semesterStartDate, res.totalWeeks, res.complete)
                                    parts.add("预抓 $nextTerm ${res.courses.size} 门")
                                }
                            } catch (ce: CancellationException) { throw ce }
                            catch (e: Throwable) { recordPreFetchAttempt(nextTerm) }
                        }
                    }
                }
            }

            // week may be null, and both week gates then allow fetching.
            val week = semesterStore.effectiveCurrentWeekNumber(selectedTerm, today)
            val totalWeeks = semesterStore.totalWeeks(selectedTerm)

            // Step 2：成绩
            val gc = cacheEntry(KEY_GRADE_CACHE, selectedTerm)
            // With no cache entry the time check passes. Otherwise DailyCache decides from the
            // stored timestamp.
            val gradeTimeOk = gc?.let { shouldRefreshSchoolData(it.optLong("timestamp", 0L)) } ?: true
            val gradeWeekOk = shouldFetchGrades(week, totalWeeks)
            val needGrades = force || (gradeWeekOk && gradeTimeOk)
            if (needGrades) {
                try {
                    val resp = jwApi.fetchAllGradesGrouped()
                    val allGrades = resp.byTerm.values.flatMap { it.grades }
                    // Keys cover grades from every term but are stored under the selected term's
                    // entry.
                    val keys = allGrades.map { "${it.courseCode}-${it.index}" }
                    val prevKeys = jsonArrayToList(gc?.optJSONArray("keys"))
                    // The first cache for a term gives 0, so an initial sync never reports new
                    // grades. Example: previous {A-1, B-1} and now {A-1, B-1, C-1} gives 1.
                    val newCount = if (gc != null) keys.count { it !in prevKeys } else 0
                    val keysArr = JSONArray().apply { keys.forEach { put(it) } }
                    putCacheEntry(KEY_GRADE_CACHE, selectedTerm, JSONObject().put("timestamp", System.currentTimeMillis()).put("keys", keysArr))
                    // 整份成绩写入每日缓存，供页面离线展示
                    dailyCache.put("grades", JwCacheCodec.encodeGrades(resp))
                    if (newCount > 0) {
                        val body = if (newCount == 1) "$selectedTerm 有 1 门新成绩" else "$selectedTerm 有 $newCount 门新成绩"
                        messageStore.addMessage("grade_update-$selectedTerm", "grade_update", "成绩更新", body)
                    }
                    parts.add("成绩 ${allGrades.size} 条")
                } catch (e: Throwable) { recordFailure("成绩抓取失败", e) }
            }

            // Step 3：考试
            val ec = cacheEntry(KEY_EXAM_CACHE, selectedTerm)
            val examTimeOk = ec?.let { shouldRefreshSchoolData(it.optLong("timestamp", 0L)) } ?: true
            val examWeekOk = shouldFetchExams(week, totalWeeks)
            val needExams = force || (examWeekOk && examTimeOk)
            if (needExams) {
                try {
                    // Exams come first, so on a duplicate courseCode–examTime the fetchExams entry
                    // wins. The linked map keeps first-seen order.
                    val map = linkedMapOf<String, JwApi.ExamItem>()
                    (jwApi.fetchExams(selectedTerm) + jwApi.fetchExamArrangements(selectedTerm)).forEach { e ->
                        map.putIfAbsent("${e.courseCode}-${e.examTime}", e)
                    }
                    val list = map.values.toList()
                    val keys = list.map { "${it.courseCode}-${it.examTime}" }
                    val prevKeys = jsonArrayToList(ec?.optJSONArray("keys"))
                    val newCount = if (ec != null) keys.count { it !in prevKeys } else 0
                    val keysArr = JSONArray().apply { keys.forEach { put(it) } }
                    putCacheEntry(KEY_EXAM_CACHE, selectedTerm, JSONObject().put("timestamp", System.currentTimeMillis()).put("keys", keysArr))
                    dailyCache.put(JwCacheKeys.exams(selectedTerm), JwCacheCodec.encodeExams(list))
                    // A blank remark is stored as null.
                    courseStore.saveExams(list.map { Exam(it.courseName, it.courseCode, it.examTime, it.location, it.seatNumber, it.teacher, it.remark.takeIf { r -> r.isNotEmpty() }) })
                    if (newCount > 0) {
                        val body = if (newCount == 1) "$selectedTerm 有 1 门新考试安排" else "$selectedTerm 有 $newCount 门新考试安排"
                        messageStore.addMessage("exam_update-$selectedTerm", "exam_update", "考试更新", body)
                    }
                    parts.add("考试 ${list.size} 条")
                } catch (e: Throwable) { recordFailure("考试抓取失败", e) }
            }

            // 有失败项时不更新时间戳，以便下次重试
            if (!hadFailure) prefs.putString(KEY_AUTO_SYNC_LAST, System.currentTimeMillis().toString())
            val msg = parts.joinToString("；").ifEmpty { "自动同步成功" }
            // didSync keeps its default of true even when some steps failed.
            return SyncResult(!hadFailure, msg)
        } catch (e: CancellationException) {
            // 结构化并发：取消必须继续向上传播，绝不能变成普通"同步失败"。
            throw e
        } catch (e: Exception) {
            Log.e("AutoSync", "自动同步异常", e)
            // Any other escaping exception is logged, turned into a user-facing message, and
            // reported with didSync=false.
            return SyncResult(false, describeSyncError(e), didSync = false)
        }
    }

    // ---- 错误描述：把异常转成用户能看懂、可操作的提示 ----

    /** 自动同步整体失败时给用户看的提示。 */
    private fun describeSyncError(e: Exception): String = when (e) {
        is ApiException -> sanitizeMessage(e.message).ifEmpty { "教务系统返回异常，请稍后重试" }
        is ClassCastException -> "本地缓存数据格式异常，已自动跳过，可稍后重新同步"
        is SocketTimeoutException -> "连接教务系统超时，请检查网络后重试"
        is UnknownHostException -> "连不上教务系统，请检查网络后重试"
        else -> sanitizeMessage(e.message).ifEmpty { "同步失败，请稍后重试；也可以到课表或成绩页手动获取" }
    }

    /** 拼部分失败汇总里单条的原因。 */
    private fun describeCause(e: Throwable): String = when (e) {
        is ClassCastException -> "本地缓存数据格式异常"
        else -> sanitizeMessage(e.message).ifEmpty { "未知错误" }
    }

    /** 过滤掉技术栈/堆栈痕迹：含类名、异常、包路径的 message 返回空串，由调用方回退到友好提示。 */
    private fun sanitizeMessage(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return ""
        // Any listed substring blanks the whole message. For example, "java.net.ConnectException:
        // refused" yields "", and so does a plain message containing "Error".
        val isTechStack = listOf("java.", "javax.", "android.", "kotlin.", "Exception", "Error", "at com.", "at java.").any { s.contains(it) }
        return if (isTechStack) "" else s
    }

    // ---- 服务端触发补抓 / 客户端任务 ----

    /**
     * 先执行服务端下发的客户端任务，再比对服务端补抓指令游标，命中新指令时执行一次强制同步。
     *
     * @return 是否本次实际触发了一次同步（供调用方决定是否刷新 UI）
     */
    suspend fun pullServerCommands(): Boolean {
        var ranSync = false
        // 先执行服务端下发的客户端任务（清空课表等）
        try { ranSync = runClientTasks() || ranSync } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { }
        // 再比对补抓指令游标
        try {
            val cursor = appApi.getSyncCommandSeq()
            val lastSeen = prefs.getString(KEY_SYNC_SEQ)?.toLongOrNull() ?: 0L
            if (cursor > lastSeen) {
                // If a client task already ran a sync, the cursor is advanced without syncing
                // again.
                if (ranSync) { prefs.putString(KEY_SYNC_SEQ, cursor.toString()) }
                else {
                    // 最多尝试 3 次，失败后间隔 2 秒；无论成败都推进游标
                    var ok = false
                    // An attempt that returns ok stops the loop. Each failed attempt, including
                    // the third, is followed by a 2-second delay. The "already running" result
                    // counts as ok.
                    repeat(3) { if (!ok) { ok = runAutoSync(force = true).ok; if (!ok) delay(2_000) } }
                    // The cursor moves even after three failures, so that command is not retried.
                    prefs.putString(KEY_SYNC_SEQ, cursor.toString())
                    ranSync = true
                }
            }
        } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { }
        return ranSync
    }

    private suspend fun runClientTasks(): Boolean {
        // 执行任务前后都检查课表是否被清空，必要时从快照还原
        restoreScheduleIfEmptied()
        val sid = prefs.getUser()?.studentId
        val tasks = appApi.getClientTasks(sid)
        // Returns before the final restore, but the restore above has already run.
        if (tasks.isEmpty()) return false
        // A malformed done list is treated as empty, so earlier tasks may run again.
        val doneRaw = try { prefs.getString(KEY_CLIENT_TASK_DONE)?.let { JSONArray(it) } } catch (_: Exception) { null }
        val done = jsonArrayToList(doneRaw).toMutableList()
        var ran = false
        // Tasks run in id order, with ids compared as strings.
        tasks.sortedBy { it.id }.forEach { task ->
            if (task.id in done) return@forEach
            try {
                // A task counts as done only if the server report returns true. For sync, the
                // forced sync must also succeed. Otherwise it stays pending and runs again on the
                // next pull.
                val markDone = when (task.type) {
                    "clear_schedule" -> {
                        // 按 task.clearTarget 决定清空范围；清前先快照，便于还原。
                        snapshotScheduleBeforeClear()
                        // A missing target defaults to "current-term". "all-terms" passes null,
                        // and any other value clears only the selected term.
                        val target = task.clearTarget ?: "current-term"
                        if (target == "all-terms") {
                            courseStore.clearCourses(null)
                        } else {
                            val cur = semesterStore.syncSelectedTermWithCurrent(LocalDate.now())
                            courseStore.clearCourses(cur)
                        }
                        // After a clear, the next sync treats the schedule as a first fetch.
                        resetScheduleLowFreqState()
                        appApi.reportClientTaskDone(task.id, sid, "cleared")
                    }
                    "sync_schedule" -> if (runAutoSync(force = true).ok) {
                        ran = true
                        appApi.reportClientTaskDone(task.id, sid, "synced")
                    } else false
                    else -> false
                }
                if (markDone) {
                    done.add(task.id)
                    // Keeps the 50 most recent ids, dropping the oldest first.
                    while (done.size > 50) done.removeAt(0)
                    prefs.putString(KEY_CLIENT_TASK_DONE, JSONArray(done).toString())
                }
            } catch (ce: CancellationException) { throw ce } catch (_: Exception) { }
        }
        // A successful sync makes the snapshot unnecessary. Without one, a fully cleared schedule
        // is put back.
        if (ran) { prefs.remove(KEY_SCHEDULE_BACKUP) } else { restoreScheduleIfEmptied() }
        return ran
    }

    // ---- 预抓下学期：梯度间隔 ----

    private fun preFetchState(): Map<String, Long> {
        // Maps term to the ms of its last pre-fetch attempt. Missing or malformed JSON gives an
        // empty map.
        val raw = prefs.getString(KEY_PREFETCH_STATE) ?: return emptyMap()
        return try {
            val o = JSONObject(raw)
            val out = mutableMapOf<String, Long>()
            val keys = o.keys()
            while (keys.hasNext()) { val k = keys.next(); out[k] = o.optLong(k, 0L) }
            out
        } catch (_: Exception) { emptyMap() }
    }

    private fun recordPreFetchAttempt(targetTerm: String) {
        val state = preFetchState().toMutableMap()
        state[targetTerm] = System.currentTimeMillis()
        val entries = state.keys.sorted().toMutableList()
        // Keeps at most 4 terms, removing the ones that sort first as strings.
        while (entries.size > 4) state.remove(entries.removeAt(0))
        val obj = JSONObject()
        state.forEach { (k, v) -> obj.put(k, v) }
        prefs.putString(KEY_PREFETCH_STATE, obj.toString())
    }

    /** 梯度预抓策略：离下学期开学越近，预抓间隔越短。 */
    private fun preFetchConfig(today: LocalDate, nextTerm: String): Pair<String, Long> {
        val m = today.monthValue; val d = today.dayOfMonth
        // The third element of parseTerm picks the calendar. Term 1 uses the August ladder, and
        // any other value uses February.
        val nextTermNum = semesterStore.parseTerm(nextTerm).third
        return when {
            nextTermNum == 1 -> when {
                // Example: Aug 20 gives "close" with a 2-day interval, and Jul 25 gives 5 days.
                // From September on, attempts are daily. Before Jul 20 nothing is pre-fetched.
                m >= 9 -> "imminent" to (DAY_MS)
                m == 8 && d >= 26 -> "imminent" to (DAY_MS)
                m == 8 && d >= 16 -> "close" to (2 * DAY_MS)
                m == 8 -> "mid" to (3 * DAY_MS)
                m == 7 && d >= 20 -> "distant" to (5 * DAY_MS)
                else -> "none" to Long.MAX_VALUE
            }
            else -> when {
                // Example: Feb 21 gives 3 days and Feb 24 gives 2. From Feb 26 on, and from March
                // onward, attempts are daily. Before Feb 20 nothing is pre-fetched.
                m >= 3 -> "imminent" to (DAY_MS)
                m == 2 && d >= 26 -> "close" to (DAY_MS)
                m == 2 && d >= 23 -> "mid" to (2 * DAY_MS)
                m == 2 && d >= 20 -> "distant" to (3 * DAY_MS)
                else -> "none" to Long.MAX_VALUE
            }
        }
    }

    /**
     * The identity leaves out position, teacher and weeks, so different allocations of the same
     * slot share a key.
     */
    private data class CourseKey(val name: String, val day: Int, val start: Int, val end: Int)

    /**
     * didSync=false marks runs that stopped before or instead of fetching, or were aborted by an
     * exception.
     */
    data class SyncResult(val ok: Boolean, val message: String, val didSync: Boolean = true)
}
