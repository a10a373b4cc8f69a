/*
 * Keeps a campus timetable's courses, time slots, exams, custom events and summer/winter time-mode
 * settings as JSON array strings in AppPreferences, under the keys in the companion object. No
 * list is cached: each read parses the whole stored string and each change reads the list, edits
 * it and rewrites the whole array, so saves and deletes are read-modify-write cycles.
 * SemesterStore supplies terms: courses with no term count as the current term, and time slots are
 * looked up under a key for the selected term, then a shared key, then the defaults for the
 * current time mode. The big-section helpers rebuild a BigSectionPlan from timeSlots() and the
 * highest course section on every call. Unreadable stored JSON gives empty lists or defaults
 * instead of exceptions.
 */
package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.domain.BigSectionPlan
import com.cyrovio.schedule.core.domain.BigSectionPlanner
import com.cyrovio.schedule.core.domain.PeriodTimeline
import com.cyrovio.schedule.core.domain.planning.CourseMergePolicy
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.CustomEvent
import com.cyrovio.schedule.core.model.Exam
import com.cyrovio.schedule.core.model.TimeMode
import com.cyrovio.schedule.core.model.TimeSlot
import com.cyrovio.schedule.core.model.defaultSlotsForMode
import com.cyrovio.schedule.core.storage.AppPreferences

import java.time.LocalDate
import java.util.concurrent.ThreadLocalRandom

import org.json.JSONArray
import org.json.JSONObject

/** 课程、考试、自定义事件、时间轴与夏令冬令设置的统一存储（校园数据） */
class CourseStore(private val prefs: AppPreferences, private val semester: SemesterStore) {

    companion object {
        const val KEY_COURSES = "campus_courses"
        const val KEY_TIME_SLOTS = "campus_time_slots"
        const val KEY_EXAMS = "campus_exams"
        const val KEY_CUSTOM_EVENTS = "campus_custom_events"
        const val KEY_TIME_MODE = "campus_time_mode"
        const val KEY_TIME_MODE_CUSTOM = "campus_time_mode_custom"
        const val KEY_SUMMER_START = "campus_summer_start"
        const val KEY_WINTER_START = "campus_winter_start"

        /**
         * Size of the course palette; stored colorIndex values are wrapped into 0..11 by the color
         * assigner.
         */
        const val COURSE_COLOR_COUNT = 12
        /**
         * Month-day strings in "MM-dd" form, split by parseMd and used by timeModeForDate.
         */
        const val DEFAULT_SUMMER_START = "05-01"
        const val DEFAULT_WINTER_START = "11-12"
    }

    // ===== 课程 =====

    fun courses(): List<Course> {
        val json = prefs.getString(KEY_COURSES)
        if (json.isNullOrEmpty()) return emptyList()
        // Malformed JSON gives an empty list, and since writes start from this list, the next
        // persist replaces the unreadable string. parseCourse drops entries that are not objects
        // or have no id.
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { parseCourse(arr.optJSONObject(it)) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Replaces the whole stored array; there is no per-item update.
     */
    private fun persistCourses(list: List<Course>) {
        val arr = JSONArray()
        list.forEach { arr.put(courseToJson(it)) }
        prefs.putString(KEY_COURSES, arr.toString())
    }

    /** 保存单个课程（同 id 覆盖，新增则交由合并策略处理） */
    fun saveCourse(course: Course) {
        val list = courses().toMutableList()
        val idx = list.indexOfFirst { it.id == course.id }
        // A known id is replaced in place, so list order is kept. A new id goes to
        // CourseMergePolicy with a lambda that resolves a missing term to the current term.
        if (idx >= 0) {
            list[idx] = course
            persistCourses(list)
        } else {
            persistCourses(CourseMergePolicy.mergeIncoming(list, course) { it.term ?: semester.currentTerm() })
        }
    }

    /** 直接覆盖保存整个课程列表 */
    fun saveCourses(list: List<Course>) = persistCourses(list)

    /**
     * An unknown id still rewrites the unchanged list.
     */
    fun deleteCourse(id: String) = persistCourses(courses().filter { it.id != id })

    /** 清空课程；term 为 null 时清空全部，传入时仅清除该学期 */
    fun clearCourses(term: String? = null): Int {
        val all = courses()
        // With a term, courses are kept when their resolved term differs, so untagged courses are
        // cleared when term equals the current term. Example: 10 courses, 3 resolving to "T1"
        // gives a return of 3; a null term keeps nothing and returns 10.
        val kept = term?.let { t -> all.filter { (it.term ?: semester.currentTerm()) != t } } ?: emptyList()
        persistCourses(kept)
        return all.size - kept.size
    }

    fun generateId(): String {
        // The id is the millisecond clock, "_", then 7 random characters from 36 letters and
        // digits, so ids made in the same millisecond differ only in that suffix.
        val ts = System.currentTimeMillis()
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        val suffix = (0 until 7).map { chars[ThreadLocalRandom.current().nextInt(chars.length)] }.joinToString("")
        return "${ts}_$suffix"
    }

    /** 配色器：同课名复用同色，新课名选当前使用最少的颜色 */
    fun createCourseColorAssigner(existing: List<Course>): (String) -> Int {
        // The returned lambda shares nameToColor and usage, so each new name it colors counts
        // toward later picks.
        val nameToColor = mutableMapOf<String, Int>()
        val usage = IntArray(COURSE_COLOR_COUNT)
        for (c in existing) {
            // Wraps out-of-range indexes: -1 becomes ((-1 % 12) + 12) % 12 = 11.
            val ci = ((c.colorIndex % COURSE_COLOR_COUNT) + COURSE_COLOR_COUNT) % COURSE_COLOR_COUNT
            // The first course seen with a name fixes that name's color, but every course adds to
            // usage.
            if (!nameToColor.containsKey(c.name)) nameToColor[c.name] = ci
            usage[ci]++
        }
        return { name ->
            nameToColor[name] ?: run {
                var chosen = 0
                // Strict comparison picks the least-used color with the lowest index on ties.
                // Example: existing courses use colors 0 and 1 once each, so the first new name
                // gets 2 and the next gets 3.
                for (i in 1 until usage.size) if (usage[i] < usage[chosen]) chosen = i
                nameToColor[name] = chosen
                usage[chosen]++
                chosen
            }
        }
    }

    /** 取某周几的课程（按开始节次升序） */
    fun coursesForDay(courses: List<Course>, day: Int): List<Course> =
        courses.filter { it.day == day }.sortedBy { it.startSection }

    /** 按学期过滤课程（未标记 term 的视为当前学期） */
    fun filterByTerm(courses: List<Course>, term: String): List<Course> {
        // The current term is read once and applies to every untagged course.
        val current = semester.currentTerm()
        return courses.filter { (it.term ?: current) == term }
    }

    /**
     * Only explicit term values are listed, so untagged courses add nothing; sorting is by string
     * order.
     */
    fun importedTerms(courses: List<Course>): List<String> =
        courses.mapNotNull { it.term }.distinct().sorted()

    fun formatSectionRange(start: Int, end: Int): String =
        if (start == end) "第${start}节" else "第${start}-${end}节"

    // ===== 大节 =====

    fun bigSectionPlan(): BigSectionPlan = BigSectionPlanner.resolve(timeSlots(), maxCourseSection())

    /**
     * Takes the larger end of each course so reversed ranges still count; 0 when there are no
     * courses.
     */
    fun maxCourseSection(): Int = courses().maxOfOrNull { maxOf(it.startSection, it.endSection) } ?: 0

    /**
     * Each call rebuilds the plan, which rereads time slots and courses from preferences.
     */
    fun toBigSection(section: Int): Int = bigSectionPlan().groupOf(section)

    fun fromBigSection(bigSection: Int): Pair<Int, Int> {
        val range = bigSectionPlan().groupAt(bigSection)?.sections
        // Gives the first and last small section of the group, or (0, 0) when groupAt finds no
        // group for that number.
        return range?.let { it.first to it.last } ?: (0 to 0)
    }

    /**
     * Only orders the pair: (12, 10) becomes (10, 12).
     */
    fun normalizeEveningSectionRange(start: Int, end: Int): Pair<Int, Int> = minOf(start, end) to maxOf(start, end)

    /**
     * Uses BigSectionPlanner.plan on the given slots, without the course-based maximum that
     * bigSectionPlan adds.
     */
    fun buildBigSlots(slots: List<TimeSlot>): List<Triple<Int, String, String>> =
        BigSectionPlanner.plan(slots).groups.mapIndexedNotNull { idx, g ->
            val s = PeriodTimeline.slotFor(slots, g.sections.first)
            val e = PeriodTimeline.slotFor(slots, g.sections.last)
            // A group whose first or last section has no slot is dropped, but mapIndexedNotNull
            // keeps the original index, so the numbers after it leave a gap.
            if (s != null && e != null) Triple(idx + 1, s.startTime, e.endTime) else null
        }

    fun formatBigSectionRange(start: Int, end: Int): String {
        // Falls back to small-section text when groupSpanOf returns null, e.g. "第3-4节".
        val span = bigSectionPlan().groupSpanOf(start, end) ?: return "第${start}-${end}节"
        return if (span.first == span.last) "第${span.first}大节" else "第${span.first}-${span.last}大节"
    }

    // ===== 周次格式化 =====

    fun formatWeeks(weeks: List<Int>): String {
        if (weeks.isEmpty()) return ""
        val out = mutableListOf<String>()
        // Duplicates are removed and weeks sorted before runs are found.
        val sorted = weeks.toSortedSet().toList()
        var start = sorted[0]; var end = sorted[0]
        // The loop goes one past the end so that i == size flushes the last run. Example:
        // [1,2,3,5,7,8] becomes "第1-3、5、7-8周".
        for (i in 1..sorted.size) {
            if (i < sorted.size && sorted[i] == end + 1) { end = sorted[i] }
            else { out.add(if (start == end) "$start" else "$start-$end"); if (i < sorted.size) { start = sorted[i]; end = start } }
        }
        return "第" + out.joinToString("、") + "周"
    }

    /** 简短周次格式，连续周合并为区间并以逗号分隔 */
    fun formatWeeksShort(weeks: List<Int>): String {
        if (weeks.isEmpty()) return ""
        val out = mutableListOf<String>()
        val sorted = weeks.toSortedSet().toList()
        var start = sorted[0]; var end = sorted[0]
        for (i in 1..sorted.size) {
            if (i < sorted.size && sorted[i] == end + 1) { end = sorted[i] }
            else { out.add(if (start == end) "$start" else "$start-$end"); if (i < sorted.size) { start = sorted[i]; end = start } }
        }
        // Same grouping as formatWeeks, but joined with commas: [1,2,3,5,7,8] gives "1-3,5,7-8周".
        return out.joinToString(",") + "周"
    }

    // ===== 课程合并（去重） =====

    private fun mergeKey(c: Course): String {
        // Whitespace runs are collapsed, the ends trimmed and the text lowercased, so matching
        // ignores case and spacing. Remark, weeks, term and color are not in the key.
        fun n(s: String?) = (s ?: "").replace(Regex("\\s+"), " ").trim().lowercase()
        return listOf(n(c.name), c.day.toString(), c.startSection.toString(), c.endSection.toString(),
            n(c.position), n(c.teacher)).joinToString("|")
    }

    fun mergeDuplicateCourses(courses: List<Course>): List<Course> {
        val result = mutableListOf<Course>()
        val index = mutableMapOf<String, Course>()
        for (raw in courses) {
            // This cleanup does not lowercase, so stored text keeps its case while the key ignores
            // it.
            fun n(s: String?) = (s ?: "").replace(Regex("\\s+"), " ").trim()
            val normalized = raw.copy(
                name = n(raw.name), teacher = n(raw.teacher), position = n(raw.position),
                remark = n(raw.remark).takeIf { it.isNotEmpty() }, weeks = raw.weeks.distinct().sorted()
            )
            val key = mergeKey(normalized)
            val existing = index[key]
            if (existing == null) {
                index[key] = normalized
                result.add(normalized)
            } else {
                // The first occurrence keeps its slot in the result, its id and its fields; later
                // duplicates only add weeks and fill empty fields.
                val pos = result.indexOf(existing)
                // Weeks are combined as a sorted union: [1,2] and [2,3] give [1,2,3].
                val mergedWeeks = (existing.weeks + normalized.weeks).distinct().sorted()
                val updated = existing.copy(
                    weeks = mergedWeeks,
                    position = if (existing.position.isEmpty()) normalized.position else existing.position,
                    teacher = if (existing.teacher.isEmpty()) normalized.teacher else existing.teacher,
                    remark = if (existing.remark.isNullOrEmpty()) normalized.remark else existing.remark
                )
                // Both the index and the result list must get the updated copy; otherwise the next
                // duplicate would merge into stale weeks.
                index[key] = updated
                result[pos] = updated
            }
        }
        return result
    }

    // ===== 时间轴 =====

    /** 获取时间轴；未传 term 时使用当前选中学期的键 */
    fun timeSlots(term: String = semester.selectedTerm()): List<TimeSlot> {
        // The shared key is tried only when the term key is missing, not when it is empty. An
        // empty string, bad JSON or a list with no valid slots all fall through to the defaults
        // for the current time mode.
        val json = prefs.getString(timeSlotsKey(term)) ?: prefs.getString(KEY_TIME_SLOTS)
        if (!json.isNullOrEmpty()) {
            try {
                val arr = JSONArray(json)
                val list = (0 until arr.length()).mapNotNull { parseSlot(arr.optJSONObject(it)) }
                if (list.isNotEmpty()) return list
            } catch (_: Exception) {}
        }
        return defaultSlotsForMode(currentTimeMode())
    }

    fun saveTimeSlots(slots: List<TimeSlot>, term: String? = null) {
        // An explicit term always writes that term's key. Without one, the selected term's key is
        // written only if it already exists; otherwise the shared key is updated, which every term
        // without its own key falls back to.
        val key = term?.let { timeSlotsKey(it) }
            ?: run {
                val selTerm = semester.selectedTerm()
                val termKey = timeSlotsKey(selTerm)
                if (prefs.getString(termKey) != null) termKey else KEY_TIME_SLOTS
            }
        val arr = JSONArray()
        // Slots are stored in number order, and alias is left out when null, so it reads back as
        // null.
        slots.sortedBy { it.number }.forEach {
            val obj = JSONObject().put("number", it.number).put("startTime", it.startTime).put("endTime", it.endTime)
            it.alias?.let { alias -> obj.put("alias", alias) }
            arr.put(obj)
        }
        prefs.putString(key, arr.toString())
    }

    /**
     * Per-term key: the shared key name, a colon, then the term string.
     */
    private fun timeSlotsKey(term: String) = "campus_time_slots:$term"

    fun hasCustomTimeSlots(): Boolean {
        val raw = prefs.getString(timeSlotsKey(semester.selectedTerm()))
        // True when either key holds any non-empty text, even text that timeSlots could not parse.
        return !raw.isNullOrEmpty() || !prefs.getString(KEY_TIME_SLOTS).isNullOrEmpty()
    }

    // ===== 夏令 / 冬令 =====

    data class TimeModeSettings(val custom: Boolean, val summerStart: String, val winterStart: String)

    fun timeModeSettings(): TimeModeSettings {
        /**
         * Custom mode is on only when the stored text is exactly "true".
         */
        val custom = prefs.getString(KEY_TIME_MODE_CUSTOM) == "true"
        /**
         * A missing or empty start falls back to the default.
         */
        val summerStart = prefs.getString(KEY_SUMMER_START)?.ifEmpty { null } ?: DEFAULT_SUMMER_START
        val winterStart = prefs.getString(KEY_WINTER_START)?.ifEmpty { null } ?: DEFAULT_WINTER_START
        return TimeModeSettings(custom, summerStart, winterStart)
    }

    fun saveTimeModeSettings(s: TimeModeSettings) {
        prefs.putString(KEY_TIME_MODE_CUSTOM, s.custom.toString())
        prefs.putString(KEY_SUMMER_START, s.summerStart)
        prefs.putString(KEY_WINTER_START, s.winterStart)
    }

    /**
     * Any stored value other than "summer" or "winter", including none, gives null, so date rules
     * apply.
     */
    fun forcedTimeMode(): TimeMode? = when (prefs.getString(KEY_TIME_MODE)) {
        "summer" -> TimeMode.SUMMER
        "winter" -> TimeMode.WINTER
        else -> null
    }

    /**
     * Every mode other than WINTER is stored as "summer".
     */
    fun saveForcedTimeMode(mode: TimeMode) = prefs.putString(KEY_TIME_MODE, if (mode == TimeMode.WINTER) "winter" else "summer")

    fun clearForcedTimeMode() = prefs.remove(KEY_TIME_MODE)

    /**
     * A forced mode wins over the date rules.
     */
    fun currentTimeMode(date: LocalDate = LocalDate.now()): TimeMode =
        forcedTimeMode() ?: timeModeForDate(date, timeModeSettings())

    fun timeModeForDate(date: LocalDate, settings: TimeModeSettings? = null): TimeMode {
        val useCustom = settings?.custom == true
        val ss = settings?.summerStart ?: DEFAULT_SUMMER_START
        val ws = settings?.winterStart ?: DEFAULT_WINTER_START
        val s = parseMd(ss)
        val w = parseMd(ws)
        // Custom dates are used only when custom is on and both strings parse. Otherwise the fixed
        // rules below apply.
        if (useCustom && s != null && w != null) {
            val day = dayOfYear(date.monthValue, date.dayOfMonth)
            val sStart = dayOfYear(s.first, s.second); val wStart = dayOfYear(w.first, w.second)
            // Without wraparound, summer is the range [sStart, wStart). With the defaults, 05-01
            // is day 121 and 11-12 is day 316, so day 152 is summer. Equal starts give an empty
            // range, so every day is winter.
            return if (sStart <= wStart) {
                if (day >= sStart && day < wStart) TimeMode.SUMMER else TimeMode.WINTER
            } else {
                // When summer starts later in the year, winter is [wStart, sStart). Summer 10-01
                // (day 274) and winter 03-01 (day 60) make day 32 summer.
                if (day < sStart && day >= wStart) TimeMode.WINTER else TimeMode.SUMMER
            }
        }
        val month = date.monthValue; val day = date.dayOfMonth
        return when {
            // The fixed rules match the default dates: June to October and all of May are summer.
            // November is summer through the 11th, so the 11th is summer and the 12th is winter.
            // All other months are winter.
            month > 5 && month < 11 -> TimeMode.SUMMER
            month in 5..11 -> if (month == 5) TimeMode.SUMMER else if (day <= 11) TimeMode.SUMMER else TimeMode.WINTER
            else -> TimeMode.WINTER
        }
    }

    private fun parseMd(md: String): Pair<Int, Int>? {
        // "05-01" becomes (5, 1). Anything without exactly two numeric parts gives null, which
        // sends timeModeForDate to the fixed rules.
        val parts = md.split("-")
        if (parts.size != 2) return null
        val m = parts[0].toIntOrNull() ?: return null
        val d = parts[1].toIntOrNull() ?: return null
        return m to d
    }

    /** 按非闰年累计天数计算月日在一年中的序号 */
    private fun dayOfYear(month: Int, day: Int): Int {
        // Days before each month in a non-leap year. The month must be 1..12 to index it. Feb 29
        // and Mar 1 both map to day 60.
        val dm = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        return dm[month - 1] + day
    }

    // ===== 考试 =====

    fun exams(): List<Exam> {
        val json = prefs.getString(KEY_EXAMS)
        if (json.isNullOrEmpty()) return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let {
                // Missing fields read as empty strings through optString; an empty examType
                // becomes null.
                Exam(it.optString("courseName"), it.optString("courseCode"), it.optString("examTime"),
                    it.optString("location"), it.optString("seatNumber"), it.optString("teacher"),
                    it.optString("examType").takeIf { t -> t.isNotEmpty() })
            } }
        } catch (_: Exception) { emptyList() }
    }

    fun saveExams(exams: List<Exam>) {
        val arr = JSONArray()
        for (e in exams) {
            val obj = JSONObject().put("courseName", e.courseName).put("courseCode", e.courseCode).put("examTime", e.examTime)
                .put("location", e.location).put("seatNumber", e.seatNumber).put("teacher", e.teacher)
            // examType is written only when present, matching how exams() turns an empty value
            // into null.
            e.examType?.let { obj.put("examType", it) }
            arr.put(obj)
        }
        prefs.putString(KEY_EXAMS, arr.toString())
    }

    // ===== 自定义事件 =====

    /** 取全部自定义事件 */
    fun customEvents(): List<CustomEvent> {
        val json = prefs.getString(KEY_CUSTOM_EVENTS)
        if (json.isNullOrEmpty()) return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let {
                // createdAt defaults to 0, seriesTotal is null when the key is absent, and empty
                // optional strings read back as null.
                CustomEvent(it.optString("id"), it.optString("title"), it.optString("type"),
                    it.optString("date"), it.optString("startTime"),
                    it.optString("endTime").takeIf { s -> s.isNotEmpty() },
                    it.optString("location").takeIf { s -> s.isNotEmpty() },
                    it.optString("remark").takeIf { s -> s.isNotEmpty() },
                    it.optLong("createdAt", 0L),
                    it.optString("seriesId").takeIf { s -> s.isNotEmpty() },
                    if (it.has("seriesTotal")) it.optInt("seriesTotal") else null)
            } }
        } catch (_: Exception) { emptyList() }
    }

    private fun persistEvents(list: List<CustomEvent>) {
        val arr = JSONArray()
        // Null optional fields are omitted, mirroring how customEvents fills them back in as null.
        for (e in list) JSONObject()
            .put("id", e.id).put("title", e.title).put("type", e.type).put("date", e.date)
            .put("startTime", e.startTime)
            .apply {
                e.endTime?.let { put("endTime", it) }
                e.location?.let { put("location", it) }
                e.remark?.let { put("remark", it) }
                put("createdAt", e.createdAt)
                e.seriesId?.let { put("seriesId", it) }
                e.seriesTotal?.let { put("seriesTotal", it) }
            }.also { arr.put(it) }
        prefs.putString(KEY_CUSTOM_EVENTS, arr.toString())
    }

    /** 新增一组自定义事件（多日期时共享 seriesId） */
    fun addCustomEventSeries(
        title: String,
        type: String,
        startTime: String,
        endTime: String?,
        location: String?,
        remark: String?,
        dates: List<String>
    ): List<CustomEvent> {
        // With no dates, nothing is written and an empty list is returned.
        if (dates.isEmpty()) return emptyList()
        val existing = customEvents().toMutableList()
        // A series id is made only for two or more dates; a single event stays standalone with a
        // null seriesTotal.
        val seriesId = if (dates.size > 1)
            "cs_${System.currentTimeMillis()}_" + randomSuffix(6) else null
        // The index i is part of each id, so events made in the same millisecond differ beyond
        // their random suffix.
        val created = dates.mapIndexed { i, date ->
            CustomEvent(
                id = "ce_${System.currentTimeMillis()}_${i}_" + randomSuffix(6),
                title = title, type = type, date = date,
                startTime = startTime, endTime = endTime, location = location, remark = remark,
                createdAt = System.currentTimeMillis(),
                seriesId = seriesId, seriesTotal = if (seriesId != null) dates.size else null
            )
        }
        // New events go after the existing ones.
        existing.addAll(created)
        persistEvents(existing)
        return created
    }

    fun updateCustomEventSeries(
        seriesId: String,
        title: String,
        type: String,
        startTime: String,
        endTime: String?,
        location: String?,
        remark: String?,
        dates: List<String>
    ) {
        // An edit drops every event in the series and creates it again with fresh ids and
        // createdAt values, appended at the end. Per-event changes inside the series are not kept.
        val kept = customEvents().filter { it.seriesId != seriesId }
        // An empty date list just deletes the series.
        if (dates.isEmpty()) {
            persistEvents(kept); return
        }
        // Cutting the series to one date removes its seriesId, so that event becomes standalone.
        val newSeriesId = if (dates.size > 1) seriesId else null
        val created = dates.mapIndexed { i, date ->
            CustomEvent(
                id = "ce_${System.currentTimeMillis()}_${i}_" + randomSuffix(6),
                title = title, type = type, date = date,
                startTime = startTime, endTime = endTime, location = location, remark = remark,
                createdAt = System.currentTimeMillis(),
                seriesId = newSeriesId, seriesTotal = if (newSeriesId != null) dates.size else null
            )
        }
        persistEvents(kept + created)
    }

    fun deleteCustomEvent(id: String) = persistEvents(customEvents().filter { it.id != id })

    /**
     * Removes every event whose seriesId matches, in one write.
     */
    fun deleteCustomEventSeries(seriesId: String) = persistEvents(customEvents().filter { it.seriesId != seriesId })

    /** 同系列事件按日期升序 */
    fun seriesEvents(list: List<CustomEvent>, seriesId: String): List<CustomEvent> =
        list.filter { it.seriesId == seriesId }.sortedBy { it.date }

    /** 按重复类型在起止日期间展开日期列表 */
    fun expandEventDates(startDate: String, repeat: String, endDate: String): List<String> {
        // An unparsable start gives no dates; "once" gives just the start date as LocalDate text.
        val start = SemesterStore.parseDate(startDate) ?: return emptyList()
        if (repeat == "once") return listOf(start.toString())
        // An unparsable end date means only the start date is produced.
        val end = SemesterStore.parseDate(endDate) ?: start
        // "daily" steps one day; every other repeat value steps seven.
        val step = if (repeat == "daily") 1L else 7L
        // Reversed inputs are swapped, so the list then begins at endDate. Example: weekly with
        // the end 20 days after the start gives 3 dates, at offsets 0, 7 and 14.
        var cur = if (start <= end) start else end
        val finish = if (start <= end) end else start
        val out = mutableListOf<String>()
        var guard = 0
        // The guard caps the output at 500 dates.
        while (guard < 500 && !cur.isAfter(finish)) {
            out.add(cur.toString())
            cur = cur.plusDays(step); guard++
        }
        if (out.isEmpty()) return listOf(start.toString())
        return out
    }

    private fun randomSuffix(len: Int): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        // Same 36-character alphabet as generateId.
        return (0 until len).map { chars[ThreadLocalRandom.current().nextInt(chars.length)] }.joinToString("")
    }

    // ===== JSON 解析 =====

    private fun parseCourse(o: JSONObject?): Course? {
        if (o == null) return null
        val id = o.optString("id")
        // Entries without an id are dropped, because saves and deletes match on id.
        if (id.isEmpty()) return null
        val weeksArr = o.optJSONArray("weeks")
        val weeks = mutableListOf<Int>()
        // Weeks come from the array in stored order; optInt turns non-numeric entries into 0.
        if (weeksArr != null) for (i in 0 until weeksArr.length()) weeks.add(weeksArr.optInt(i))
        // Missing fields take defaults: day 1, sections 1-1, color 0, empty text. Empty remark or
        // term becomes null, so the course counts as current-term.
        return Course(
            id = id, name = o.optString("name"), teacher = o.optString("teacher"),
            position = o.optString("position"), day = o.optInt("day", 1),
            startSection = o.optInt("startSection", 1), endSection = o.optInt("endSection", 1),
            colorIndex = o.optInt("colorIndex", 0), weeks = weeks,
            remark = o.optString("remark").takeIf { it.isNotEmpty() },
            term = o.optString("term").takeIf { it.isNotEmpty() },
            fromAcademicSync = o.optBoolean("fromAcademicSync", false)
        )
    }

    private fun courseToJson(c: Course): JSONObject {
        val weeksArr = JSONArray(); c.weeks.forEach { weeksArr.put(it) }
        return JSONObject()
            .put("id", c.id).put("name", c.name).put("teacher", c.teacher)
            .put("position", c.position).put("day", c.day).put("startSection", c.startSection)
            .put("endSection", c.endSection).put("colorIndex", c.colorIndex).put("weeks", weeksArr)
            .apply {
                c.remark?.let { put("remark", it) }
                c.term?.let { put("term", it) }
                // Only a true flag is written, since parseCourse treats a missing key as false.
                if (c.fromAcademicSync) put("fromAcademicSync", true)
            }
    }

    private fun parseSlot(o: JSONObject?): TimeSlot? {
        if (o == null) return null
        val number = o.optInt("number", 0)
        // Slots numbered 0 or below, or with no number, are dropped; the times are read as they
        // are stored, without checks.
        if (number <= 0) return null
        val startTime = o.optString("startTime")
        val endTime = o.optString("endTime")
        val alias = o.optString("alias").takeIf { it.isNotEmpty() }
        return TimeSlot(number, startTime, endTime, alias)
    }
}
