/*
 * Audits a proposed course placement (weekday, section range, weeks) against existing courses,
 * exams and holiday adjustments, and collects the resulting PlanIssue values into a
 * ConflictReport. check validates the placement first and returns early if it is impossible.
 * Otherwise it works out the active weeks and scans existing courses for same-day section
 * overlaps. It then hands off to examIssues and holidayIssues, which both need a semester start to
 * map calendar dates to schedule weeks. Exam times are parsed from free text by regex into a date
 * plus a minute range, while course times come from the TimeSlot timeline. The object keeps no
 * mutable state, only immutable Regex fields.
 */
package com.cyrovio.schedule.core.domain.planning

import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.domain.PeriodTimeline
import com.cyrovio.schedule.core.domain.ScheduleAdjustments
import com.cyrovio.schedule.core.domain.ScheduleCalendar
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.Exam
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.LocalDate

/**
 * 在草拟的排课落座之前，检查其与现有课表、考试与节假日的冲突。
 *
 * 结果见 [ConflictReport]。
 */
object ConflictAdvisor {

    /** 调用方未提供周数时使用的备用值。*/
    const val DEFAULT_TOTAL_WEEKS = 20

    /**
     * 针对所有来源审计 [candidate] 并返回 [ConflictReport]。
     *
     * @param courseName        课程名称；用作报告中的标签。
     * @param teacher           可选；非空时与现有课程的教师比较。
     * @param room              可选；normalize 后相等即视为教室冲突。
     * @param courseId          跳过该 id 的现有课程（更新自身时）。
     * @param existing          现有课程快照。
     * @param semesterStart     `yyyy-MM-dd`；`null`/空 = 跳过考试与假期检查（无法映射日期）。
     * @param totalWeeks        学期周数；缺省为 [DEFAULT_TOTAL_WEEKS]。
     * @param slots             节次时间线，用于把节次映射为分钟以比较考试时间。
     */
    fun check(
        candidate: Placement,
        courseName: String,
        teacher: String = "",
        room: String = "",
        courseId: String? = null,
        existing: List<Course> = emptyList(),
        exams: List<Exam> = emptyList(),
        holidays: List<HolidayStore.HolidayEntry> = emptyList(),
        semesterStart: String? = null,
        totalWeeks: Int = DEFAULT_TOTAL_WEEKS,
        slots: List<TimeSlot> = emptyList(),
    ): ConflictReport {
        // Issues are appended in a fixed order: validation, week range, course overlaps, exams,
        // then holidays.
        val issues = mutableListOf<PlanIssue>()

        // ── 不可能排课 ─────────────────────────────────────────────────────────
        validate(candidate, totalWeeks, issues)
        // validate collects every problem rather than stopping at the first, but any invalid one
        // ends the audit here, before normalized sections or active weeks are computed.
        if (issues.any { it.kind == IssueKind.INVALID_PLACEMENT }) {
            return ConflictReport(candidate, courseName, issues)
        }

        val timetable = candidate.normalizedStart
        val period = candidate.normalizedEnd
        val activeList = candidate.activeWeeks(totalWeeks)
        // Out-of-range weeks are reported, but the audit continues with the remaining weeks.
        val outOfRange = candidate.outOfRangeWeeks(totalWeeks)
        if (outOfRange.isNotEmpty()) issues += WeekOutOfRange(candidate.day, outOfRange, totalWeeks)
        // This does not return early. With an empty active set, the later loops find no
        // overlapping week and add nothing.
        if (activeList.isEmpty()) {
            issues += NoActiveWeeks(candidate.day, timetable, period, candidate.parity)
        }
        val active = activeList.toSet()

        // ── 常规课程重叠（同节次）──────────────────────────────────────────────
        val roomNorm = normalizeKey(room)
        val teacherNorm = normalizeKey(teacher)
        for (existingCourse in existing) {
            // A course is skipped as "self" only when courseId is non-blank, so a blank id never
            // excludes any existing course.
            if (!courseId.isNullOrBlank() && existingCourse.id == courseId) continue
            if (existingCourse.day != candidate.day) continue
            // Courses with no weeks can never conflict.
            if (existingCourse.weeks.isEmpty()) continue
            val rngLo = minOf(existingCourse.startSection, existingCourse.endSection)
            val rngHi = maxOf(existingCourse.startSection, existingCourse.endSection)
            if (!sectionsOverlap(timetable, period, rngLo, rngHi)) continue
            // Their weeks are clipped to 1..totalWeeks, de-duplicated and sorted, so stray week
            // numbers cannot create overlaps.
            val theirWeeksList = existingCourse.weeks.filter { it in 1..totalWeeks }.distinct().sorted()
            val overlappingList = theirWeeksList.filter { it in active }
            if (overlappingList.isEmpty()) continue // 同节次但不同周→干净
            val label = existingCourse.name.ifBlank { "未命名课程" }
            // Equal counts are read as full coverage. For example, active [1,2,3,4] with overlap
            // [1,2,3,4] gives TimeOverlap, while overlap [2,4] gives WeekParityOverlap carrying
            // each side's parity.
            if (overlappingList.size == activeList.size) {
                // 所有活跃周都与该课程重叠。
                issues += TimeOverlap(
                    candidate.day, overlappingList, timetable, period, rngLo, rngHi,
                    existingCourse.id, label,
                )
            } else {
                // 时间相同但周次只部分重叠。
                issues += WeekParityOverlap(
                    candidate.day, overlappingList, timetable, period, rngLo, rngHi,
                    Placement.parityOf(activeList), Placement.parityOf(theirWeeksList), existingCourse.id, label,
                )
            }
            // 相同教室且同一时段同周→教室重复占用。
            if (roomNorm.isNotEmpty() && roomNorm == normalizeKey(existingCourse.position)) {
                // This is in addition to the overlap issue above, so one existing course can yield
                // up to three issues. Rooms are compared only after normalizeKey, an empty room
                // never matches, and the reported room is just trimmed, keeping its original case.
                issues += RoomDoubleBooking(
                    candidate.day, overlappingList, room.trim(), timetable, period, rngLo, rngHi,
                    existingCourse.id, label, existingCourse.teacher.takeIf { it.isNotBlank() },
                )
            }
            // 相同教师且同一时段同周→教师重复安排。
            if (teacherNorm.isNotEmpty() && teacherNorm == normalizeKey(existingCourse.teacher)) {
                // Same rule as the room check, keyed on the normalized teacher. The other course's
                // room is attached as context when it is non-blank.
                issues += TeacherDoubleBooking(
                    candidate.day, overlappingList, teacher.trim(), timetable, period, rngLo, rngHi,
                    existingCourse.id, label, existingCourse.position.takeIf { it.isNotBlank() },
                )
            }
        }

        // ── 考试冲突 + 同日 ────────────────────────────────────────────────────
        issues += examIssues(candidate, active, exams, semesterStart, totalWeeks, slots)

        // ── 假期日冲突 ─────────────────────────────────────────────────────────
        issues += holidayIssues(candidate, active, holidays, semesterStart, totalWeeks)

        return ConflictReport(candidate, courseName, issues)
    }

    /** 以现有课程的名称、教师、教室与 id 检查新的排课。 */
    fun check(
        course: Course,
        candidate: Placement,
        existing: List<Course> = emptyList(),
        exams: List<Exam> = emptyList(),
        holidays: List<HolidayStore.HolidayEntry> = emptyList(),
        semesterStart: String? = null,
        totalWeeks: Int = DEFAULT_TOTAL_WEEKS,
        slots: List<TimeSlot> = emptyList(),
    ): ConflictReport = check(
        candidate = candidate, courseName = course.name, teacher = course.teacher, room = course.position,
        courseId = course.id, existing = existing, exams = exams, holidays = holidays,
        semesterStart = semesterStart, totalWeeks = totalWeeks, slots = slots,
    )

    /** 返回报告的说明文本。 */
    fun explain(report: ConflictReport): String = report.explain()

    // ── 纯计算 ──

    /** 节次闭区间是否相交；端点顺序可颠倒。 */
    fun sectionsOverlap(firstStart: Int, firstEnd: Int, secondStart: Int, secondEnd: Int): Boolean {
        // Both ranges are closed, so sharing a single section counts. For example, (3,4) against
        // (5,2) becomes [3,4] vs [2,5], giving 3<=5 and 2<=4, so true; (1,2) against (3,4) gives
        // false.
        val aLoN = minOf(firstStart, firstEnd); val aHiN = maxOf(firstStart, firstEnd)
        val bLoN = minOf(secondStart, secondEnd); val bHiN = maxOf(secondStart, secondEnd)
        return aLoN <= bHiN && bLoN <= aHiN
    }

    /** 两组周次的交集，去重并排序。 */
    fun weeksOverlap(first: List<Int>, second: List<Int>): List<Int> =
        first.filter { it in second }.distinct().sorted()

    /** 取房间号中首个数字之前的部分（去掉尾部分隔符并小写），如 “A-101”→“a”。
     * 空→""。 */
    fun buildingOf(room: String): String {
        val r = room.trim()
        if (r.isEmpty()) return ""
        // "A-101" has its first digit at index 2, so the head is "A-", which trims to "a". "Lab"
        // has no digit and yields "lab", and "101" yields "".
        val firstDigit = r.indexOfFirst { it.isDigit() }
        val head = if (firstDigit < 0) r else r.substring(0, firstDigit)
        return head.trim().trimEnd('-', '_', ' ', '#').lowercase()
    }

    /** 将 [Exam.examTime] 解析为 `(日期, 起分钟 until 止分钟)`；无法解析时为 null。 */
    fun examSlot(examTime: String): Pair<LocalDate, IntRange>? {
        // Date-only or badly clocked exam times give null here, so only fully timed exams produce
        // a pair. For an overnight exam the end can pass 1440: "22:00~01:00" becomes 1320 until
        // 1500.
        val slot = parseExamSlot(examTime) ?: return null
        val date = parseDate(slot.date) ?: return null
        val s = slot.startMinute ?: return null
        val e = slot.endMinute ?: return null
        return date to (s until e)
    }

    // ── 内部 ────────────────────────────────────────────────────

    /** 检查星期、节次与周数是否有效。 */
    private fun validate(candidate: Placement, totalWeeks: Int, out: MutableList<PlanIssue>) {
        // Valid days are 1..7, matching the DayOfWeek.value comparisons in examIssues and
        // holidayIssues (Monday = 1).
        if (candidate.day < 1 || candidate.day >= 8) {
            out += InvalidPlacement(candidate.day, PlacementProblem.WEEKDAY)
        }
        // SECTION_RANGE and SECTION_ORDER are exclusive. Order is checked only when both sections
        // are at least 1.
        if (candidate.startSection < 1 || candidate.endSection < 1) {
            out += InvalidPlacement(
                candidate.day, PlacementProblem.SECTION_RANGE,
                candidate.startSection, candidate.endSection,
            )
        } else if (candidate.startSection > candidate.endSection) {
            out += InvalidPlacement(
                candidate.day, PlacementProblem.SECTION_ORDER,
                candidate.startSection, candidate.endSection,
            )
        }
        // A non-positive week count would leave no week range to check.
        if (totalWeeks < 1) {
            out += InvalidPlacement(
                candidate.day, PlacementProblem.TOTAL_WEEKS,
                totalWeeks = totalWeeks,
            )
        }
    }

    /** 与活跃周同日的考试：起止分钟均已知且与课程时段重叠→[ExamOverlap]；
     * 否则→[ExamSameDay]。 */
    private fun examIssues(
        candidate: Placement, active: Set<Int>, exams: List<Exam>,
        semesterStart: String?, totalWeeks: Int, slots: List<TimeSlot>,
    ): List<PlanIssue> {
        // Without a semester start, exam dates cannot be mapped to schedule weeks, so no exam
        // issues are produced.
        if (semesterStart.isNullOrBlank() || exams.isEmpty()) return emptyList()
        val timetable = candidate.normalizedStart; val period = candidate.normalizedEnd
        // If either section number is missing from slots or its clock is unparsable, these are
        // null and every matching exam falls through to ExamSameDay.
        val startMin = sectionMinute(timetable, slots, isStart = true)
        val endMin = sectionMinute(period, slots, isStart = false)
        val out = mutableListOf<PlanIssue>()
        for (exam in exams) {
            val slot = parseExamSlot(exam.examTime) ?: continue
            val date = parseDate(slot.date) ?: continue
            // An exam matters only if it falls on the candidate's weekday.
            if (date.dayOfWeek.value != candidate.day) continue
            // A null week (a date outside the semester mapping) skips the exam.
            val week = ScheduleCalendar.scheduleWeekForDateOrNull(date, semesterStart, totalWeeks) ?: continue
            if (week !in active) continue
            val examStart = slot.startMinute; val examEnd = slot.endMinute
            val course = exam.courseName.ifBlank { "未命名考试" }
            // Both ranges are treated as half-open, so a course ending at 10:00 does not clash
            // with an exam starting at 10:00. Course minutes stay within one day, while an
            // overnight exam's end may exceed 1440.
            if (examStart != null && examEnd != null && startMin != null && endMin != null &&
                clocksOverlap(startMin, endMin, examStart, examEnd)
            ) {
                // 课程分钟区间与考试时间区间重叠。
                out += ExamOverlap(candidate.day, listOf(week), course, exam.courseCode, slot.date, examStart, examEnd, exam.location, timetable, period)
            } else {
                // 时间未知或不重叠：仅提示同日考试。
                out += ExamSameDay(candidate.day, listOf(week), course, slot.date, examStart, examEnd)
            }
        }
        return out
    }

    /** 与活跃周同日的假期/调课：补课日给出被替代的源日期信息，其余为停课日。 */
    private fun holidayIssues(
        candidate: Placement, active: Set<Int>, holidays: List<HolidayStore.HolidayEntry>,
        semesterStart: String?, totalWeeks: Int,
    ): List<PlanIssue> {
        // No semester start means holiday dates cannot be placed in weeks.
        if (semesterStart.isNullOrBlank() || holidays.isNullOrEmpty()) return emptyList()
        val out = mutableListOf<PlanIssue>()
        // Only the values of the map built by ScheduleAdjustments.byDate are visited.
        for (h in ScheduleAdjustments.byDate(holidays).values) {
            val date = parseDate(h.date) ?: continue
            if (date.dayOfWeek.value != candidate.day) continue
            val week = ScheduleCalendar.scheduleWeekForDateOrNull(date, semesterStart, totalWeeks) ?: continue
            if (week !in active) continue
            when (h.type) {
                // A make-up day in an active week reports which weekday and week its source date
                // came from. sourceWeek may be null when the source date falls outside the
                // semester, and the issue is still added.
                HolidayStore.Type.MAKEUP_CLASS -> {
                    // 源日期无法解析时补课记录无效。
                    val src = parseDate(h.sourceDate)
                    // An unparsable source date turns the entry into MAKEUP_INVALID instead of
                    // MAKEUP_REPLACED.
                    if (src == null) {
                        out += HolidayClash(candidate.day, listOf(week), h.date, h.name, h.type, HolidayClashKind.MAKEUP_INVALID)
                        continue
                    }
                    val sources = src.dayOfWeek.value
                    val sourceWeek = ScheduleCalendar.scheduleWeekForDateOrNull(src, semesterStart, totalWeeks)
                    out += HolidayClash(candidate.day, listOf(week), h.date, h.name, h.type, HolidayClashKind.MAKEUP_REPLACED, sources, sourceWeek)
                }
                else -> out += HolidayClash(
                    candidate.day, listOf(week), h.date, h.name, h.type,
                    HolidayClashKind.NO_CLASS_DAY,
                )
            }
        }
        return out
    }

    /** 考试时间解析结果：ISO 日期与起止分钟（未知时为 null）。 */
    private data class ExamSlot(val date: String, val startMinute: Int?, val endMinute: Int?)

    /**
     * 解析 [Exam.examTime]，如 "YYYY-MM-DD HH:MM~HH:MM"。结束不晚于开始时视为跨日。
     * 无钟点时只取日期。
     */
    private fun parseExamSlot(raw: String): ExamSlot? {
        /**
         * The full date-plus-time pattern is tried first, with a date-only match as the fallback.
         */
        val m = EXAM_TIME.find(raw)
        if (m != null) {
            val (y, mo, d, sh, sm, eh, em) = m.destructured
            // Month and day are zero-padded so parseDate sees ISO form, e.g. "2023-4-3" becomes
            // "2023-04-03".
            val date = "$y-${mo.padStart(2, '0')}-${d.padStart(2, '0')}"
            val s = clockMinutes(sh, sm)
            var e = clockMinutes(eh, em)
            if (s != null && e != null) {
                // For "23:30~00:30", s=1410 and e=30+1440=1470. Equal times such as "9:00~9:00"
                // become a 24-hour span.
                if (e <= s) e += 24 * 60 // 跨日
                return ExamSlot(date, s, e)
            }
            // An impossible clock such as 25:00 still keeps the date, so the exam can be reported
            // as same-day.
            return ExamSlot(date, null, null)
        }
        /**
         * find searches anywhere in the text, so surrounding words around the date are tolerated.
         */
        val dm = EXAM_DATE.find(raw) ?: return null
        val (y, mo, d) = dm.destructured
        return ExamSlot("$y-${mo.padStart(2, '0')}-${d.padStart(2, '0')}", null, null)
    }

    /** 一日内分钟 `[0,1440)`，非法钟点为 null。 */
    private fun clockMinutes(h: String, min: String): Int? {
        val hi = h.toIntOrNull() ?: return null
        val mi = min.toIntOrNull() ?: return null
        // 24:00 is rejected because hours must be 0..23.
        if (hi !in 0..23 || mi !in 0..59) return null
        return hi * 60 + mi
    }

    private fun parseDate(iso: String?): LocalDate? = SemesterStore.parseDate(iso)

    /** 节次 [s] 的开始/结束时刻对应的分钟数；找不到或无法解析时为 null。 */
    private fun sectionMinute(s: Int, slots: List<TimeSlot>, isStart: Boolean): Int? {
        // The first slot with a matching number wins.
        val ts = slots.firstOrNull { it.number == s } ?: return null
        val clock = PeriodTimeline.parseClock(if (isStart) ts.startTime else ts.endTime) ?: return null
        return PeriodTimeline.minuteOfDay(clock)
    }

    /**
     * Trims, collapses whitespace runs to one space and lowercases, e.g. " Room  A1 " becomes
     * "room a1". Null becomes "".
     */
    private fun normalizeKey(value: String?): String = (value ?: "").trim().replace(WHITESPACE, " ").lowercase()

    /** 半开区间 `[start,end)` 是否重叠：a.start < b.end && b.start < a.end。 */
    private fun clocksOverlap(aStart: Int, aEnd: Int, bStart: Int, bEnd: Int): Boolean =
        aStart < bEnd && bStart < aEnd

    /**
     * Compiled once and shared by every normalizeKey call.
     */
    private val WHITESPACE = Regex("\\s+")
    // 日期（分隔符 - / .）+ 起止钟点，如 “2023-4-3 8:30～10:00”。
    private val EXAM_TIME = Regex("""(\d{4})[-/.](\d{1,2})[-/.](\d{1,2})[ T]*(\d{1,2}):(\d{2})\s*[~～\-—至到]\s*(\d{1,2}):(\d{2})""")
    /**
     * Used only when EXAM_TIME does not match, yielding a date with null minutes.
     */
    private val EXAM_DATE = Regex("""(\d{4})[-/.](\d{1,2})[-/.](\d{1,2})""")
}
