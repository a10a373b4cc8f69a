/*
 * Computes calendar facts for a school profile: which time-slot scheme applies on a date, how
 * dates map to timetable columns under the school's week start, which term week a date falls in,
 * and odd/even week parity under three schemes. It also groups sections into big sections and
 * builds per-day sample tables, digests and diffs of profiles. Every method is a stateless
 * function of a SchoolProfile and its arguments. The week start flows through firstDayIso into
 * column, label and term-origin math. Term weeks count from firstDayOfTerm, the school's first
 * weekday on or before the semester start date parsed by SemesterStore.
 */
package com.cyrovio.schedule.core.data.school

import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.WeekFields

object SchoolRules {

    /**
     * Index 0 is Monday, so an ISO day-of-week minus 1 indexes it directly; dayLabel rotates from
     * there by the school's first day.
     */
    private val WEEKDAY_LABELS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    /**
     * IntRange(1, 0) has first > last, so it is empty; callers get an iterable empty range instead
     * of null.
     */
    private val EMPTY_RANGE = IntRange(1, 0)

    // ── 节次日历 ───────────────────────────────────────────────────────────

    private fun monthDay(date: LocalDate): String =
        "${date.monthValue.toString().padStart(2, '0')}-${date.dayOfMonth.toString().padStart(2, '0')}"

    /**
     * "MM-dd" 型字符串按字典序比较;起始日大于结束日时窗口跨越年末,需要特判。
     */
    fun inWindow(date: LocalDate, start: String?, end: String?): Boolean {
        // A missing bound means the window is not configured, so effectiveScheme moves on to its
        // next check.
        if (start.isNullOrBlank() || end.isNullOrBlank()) return false
        val md = monthDay(date)
        // Zero-padded MM-dd strings sort in calendar order. Example: start "11-15", end "03-15"
        // wraps the year end; "12-01" matches via md >= start, while "06-01" matches neither side.
        return if (start <= end) md in start..end else (md >= start || md <= end)
    }

    /** 某一天实际生效的节次方案——季节窗表命中即用对应方案,未配置时降级到二方案启发式。 */
    fun effectiveScheme(profile: SchoolProfile, date: LocalDate): TimeSlotScheme = when {
        // Summer is checked first, so a date inside both configured windows gets the summer
        // scheme.
        inWindow(date, profile.summer.seasonStart, profile.summer.seasonEnd) -> profile.summer
        inWindow(date, profile.winter.seasonStart, profile.winter.seasonEnd) -> profile.winter
        else -> if (defaultSummerWindow(date)) profile.summer else profile.winter
    }

    /** 默认降级:5/1-9/30 视为夏季。 */
    fun defaultSummerWindow(date: LocalDate): Boolean {
        val md = monthDay(date)
        // Both ends are inclusive: "09-30" counts as summer, "10-01" falls to winter.
        return md >= "05-01" && md <= "09-30"
    }

    /** 某一天所用节次方案的名称。 */
    fun effectiveSchemeLabel(profile: SchoolProfile, date: LocalDate): String =
        effectiveScheme(profile, date).label

    // ── 周起始日 ──────────────────────────────────────────────────────────

    fun firstDayIso(profile: SchoolProfile): Int =
        if (profile.weekStart == WeekStart.MONDAY) 1 else 7

    /** 当天是"课表第几日" (1-7)——按学校起始日偏移。*/
    fun dayIndexOf(profile: SchoolProfile, date: LocalDate): Int {
        val isoDow = date.dayOfWeek.value
        // Example: a Sunday-start school (first = 7) on a Monday (1) gives (1 - 7 + 7) % 7 + 1 =
        // 2, the second column; the result is always 1..7.
        return ((isoDow - firstDayIso(profile)) + 7) % 7 + 1
    }

    /** 课表第几日 (1-7) → 星期标签 "周二"。*/
    fun dayLabel(profile: SchoolProfile, dayIndex: Int): String {
        // Out-of-range indices are clamped, not rejected, so 0 yields the first column's label and
        // 9 the last.
        val idx = (dayIndex.coerceIn(1, 7) - 1)
        val firstIdx = firstDayIso(profile) - 1
        // Sunday-start: firstIdx is 6, so dayIndex 1 gives index 6 (the Sunday label) and dayIndex
        // 2 gives (6 + 1) % 7 = 0, Monday.
        return WEEKDAY_LABELS[(firstIdx + idx) % 7]
    }

    /**
     * 按课表顺序的 7 个星期标签。不写死"周一"开头——周日起始学校就是 周日,周一…周六。
     */
    fun dayLabels(profile: SchoolProfile): List<String> = (1..7).map { dayLabel(profile, it) }

    /** 当天的星期标签,按学校起始日校准(如 "周日")。*/
    fun dayLabelOf(profile: SchoolProfile, date: LocalDate): String =
        dayLabel(profile, dayIndexOf(profile, date))

    /** 课表第 dayIndex 列对应的原始 ISO 星期 (1=周一…7=周日)。*/
    fun courseDayOf(profile: SchoolProfile, dayIndex: Int): Int =
        ((dayIndex.coerceIn(1, 7) - 1) + firstDayIso(profile) - 1) % 7 + 1

    /**
     * 原始课程 day(ISO) → 课表第几列 (1-7)——[courseDayOf] 的逆。
     * day 是 ISO 周一=1…周日=7;以学校起始日为首列,周日开头院校的周日(7)要落在第 1 列
     * 而不是第 7 列,否则会整列错位(周日课排到周六)。
     */
    fun dayIndexOfCourseDay(profile: SchoolProfile, courseDay: Int): Int =
        ((courseDay.coerceIn(1, 7) - 1) - (firstDayIso(profile) - 1) + 7) % 7 + 1

    /** 公历日期是否周末,与学校起始日无关。*/
    fun isWeekend(date: LocalDate): Boolean =
        date.dayOfWeek.value == DayOfWeek.SATURDAY.value ||
            date.dayOfWeek.value == DayOfWeek.SUNDAY.value

    // ── 周次运算 ──────────────────────────────────────────────────────────

    /** 学期第 1 周第 1 天: 学期起算日所在周的起始日。 */
    fun firstDayOfTerm(profile: SchoolProfile, semesterStart: String?): LocalDate? {
        // A null or unparseable start gives null, which weekNumber, rawWeekNumber and
        // dateForWeekAndDay all pass on.
        val start = SemesterStore.parseDate(semesterStart) ?: return null
        val iso = start.dayOfWeek.value
        // Days to step back to the week's first day; Monday-start with a Wednesday (3) start gives
        // offset 2, so the origin is the Monday two days earlier.
        val offset = ((iso - firstDayIso(profile)) + 7) % 7
        return start.minusDays(offset.toLong())
    }

    /**
     * Returns the 1-based term week of date, or null when it lies outside 1..totalWeeks or the
     * start date is missing.
     */
    fun weekNumber(
        profile: SchoolProfile,
        semesterStart: String?,
        date: LocalDate,
        totalWeeks: Int = profile.termWeeks
    ): Int? {
        val origin = firstDayOfTerm(profile, semesterStart) ?: return null
        val days = ChronoUnit.DAYS.between(origin, date)
        // floorDiv rounds toward negative infinity, so one day before origin gives floorDiv(-1, 7)
        // = -1 and week 0; plain division would give 0 and wrongly land in week 1.
        val week = Math.floorDiv(days, 7L).toInt() + 1
        // A totalWeeks of zero or less makes every date return null.
        return if (week in 1..totalWeeks) week else null
    }

    /**
     * 不受总周数钳制的周次计算。
     * 学期未开始时返回负数/0(不会被 [weekNumber] 的 1..total 窗口吞掉)。
     */
    fun rawWeekNumber(profile: SchoolProfile, semesterStart: String?, date: LocalDate): Int? {
        val origin = firstDayOfTerm(profile, semesterStart) ?: return null
        // Example: 8 days before origin gives floorDiv(-8, 7) = -2, so week -1.
        return Math.floorDiv(ChronoUnit.DAYS.between(origin, date), 7L).toInt() + 1
    }

    /**
     * Inverse of the week math: returns the yyyy-MM-dd string of the given week and column. A week
     * below 1 clamps to week 1 and dayIndex clamps to 1..7; week has no upper clamp.
     */
    fun dateForWeekAndDay(
        profile: SchoolProfile,
        semesterStart: String?,
        week: Int,
        dayIndex: Int
    ): String? {
        val origin = firstDayOfTerm(profile, semesterStart) ?: return null
        return origin
            .plusWeeks((week.coerceAtLeast(1) - 1).toLong())
            .plusDays((dayIndex.coerceIn(1, 7) - 1).toLong())
            .toString()
    }

    // ── 单双周解析 ───────────────────────────────────────────────────────

    /** 单独一周的"单双" (仅 ACADEMIC_WEEK)。*/
    fun parityOfWeek(profile: SchoolProfile, week: Int): WeekParity? {
        return when (profile.parityScheme) {
            // Parity comes straight from the term week number; under other schemes this returns
            // null, and parityFromStartWeek or parityOfDate apply instead.
            ParityScheme.ACADEMIC_WEEK -> WeekParity.ofWeek(week)
            else -> null
        }
    }

    /** 起始周 + 范围场景下用的相对单双 (START_WEEK)。*/
    fun parityFromStartWeek(profile: SchoolProfile, startWeek: Int, week: Int): WeekParity? {
        if (profile.parityScheme != ParityScheme.START_WEEK) return null
        // Counts weeks relative to startWeek as week 1; e.g. startWeek 3 and week 5 pass 3 to
        // WeekParity.ofWeek.
        return WeekParity.ofWeek(week - startWeek + 1)
    }

    /** 公历周 + 范围场景下用的 ISO 周 parity (CALENDAR_WEEK)。*/
    fun parityOfDate(profile: SchoolProfile, date: LocalDate): WeekParity? {
        if (profile.parityScheme != ParityScheme.CALENDAR_WEEK) return null
        // Uses the ISO week-based-year number, so late-December dates can be week 1 of the next
        // year and early-January dates week 52 or 53.
        val isoWeek = date.get(WeekFields.ISO.weekOfWeekBasedYear())
        return WeekParity.ofWeek(isoWeek)
    }

    fun parityText(profile: SchoolProfile, week: Int): String {
        // Only the ACADEMIC_WEEK scheme adds a parity suffix; START_WEEK and CALENDAR_WEEK
        // profiles get the bare week text here.
        val p = parityOfWeek(profile, week) ?: return "第 $week 周"
        return "第 $week 周 · ${p.label}"
    }

    fun parityHint(profile: SchoolProfile): String = profile.parityScheme.desc

    // ── 节次映射 ─────────────────────────────────────────────────────────

    /** 每天的节次数(取夏季方案)。 */
    fun sectionCount(profile: SchoolProfile): Int = profile.summer.sectionCount

    /** 大节对应的节次区间;第 5 大节为第 9 节起的全部剩余节次。 */
    fun bigSectionRange(profile: SchoolProfile, bigSection: Int): IntRange {
        // Count comes from the summer scheme whatever the date.
        val count = sectionCount(profile)
        if (bigSection <= 0) return EMPTY_RANGE
        // The fifth big section takes sections 9 through the last: count 12 gives 9..12, and a
        // count below 9 gives an empty range.
        if (bigSection == 5) {
            return if (count < 9) EMPTY_RANGE else 9..count
        }
        // Other big sections pair sections, so 3 covers 5..6; the end is cut at count, so count 5
        // gives 5..5 and count 4 gives an empty range.
        val first = bigSection * 2 - 1
        val last = minOf(bigSection * 2, count)
        return if (first > last) EMPTY_RANGE else first..last
    }

    /** 晚自习节次段(由时间自动判定);无晚自习为 null。 */
    fun eveningRange(profile: SchoolProfile): IntRange? {
        // Reads the summer scheme and spans the numbers of the first and last listed evening
        // slots.
        val ev = profile.summer.eveningSlots()
        return if (ev.isEmpty()) null else ev.first().number..ev.last().number
    }

    fun slotTimeText(slot: TimeSlot): String = "${slot.startTime}-${slot.endTime}"

    fun sectionRangeText(from: Int, to: Int): String =
        if (from == to) "第 $from 节" else "第 $from-$to 节"

    /**
     * 取校准后"某一天实际生效"的完整样本节次表。
     */
    fun sampleDay(profile: SchoolProfile, date: LocalDate): SampleDay {
        // The date's season picks the scheme; the slots are then enriched with big-section,
        // evening and duration data.
        val scheme = effectiveScheme(profile, date)
        val slots = scheme.slots.map { s ->
            val start = clockToMinutes(s.startTime)
            val end = clockToMinutes(s.endTime)
            SampleSlot(
                number = s.number,
                startTime = s.startTime,
                endTime = s.endTime,
                alias = s.alias,
                bigSection = scheme.bigSectionOf(s.number),
                isEvening = scheme.isEvening(s.number),
                durationMinutes = (end - start).coerceAtLeast(0)
            )
        }
        // The label follows the school's week-start column, not the ISO weekday.
        val dayIdx = dayIndexOf(profile, date)
        return SampleDay(
            date = date,
            dayIndex = dayIdx,
            label = dayLabel(profile, dayIdx),
            scheme = scheme,
            slots = slots,
            firstStart = scheme.firstStart(),
            lastEnd = scheme.lastEnd(),
            totalMinutes = slots.sumOf { it.durationMinutes },
            eveningCount = slots.count { it.isEvening }
        )
    }

    /**
     * 与 [sampleDay] 等价,但以明确的 dayIndex 决定标签。
     *
     * dayIndex 是逻辑顺序 1..7;方案仍由 [date] 所在季节决定。
     */
    fun sampleDayOfIndex(profile: SchoolProfile, dayIndex: Int, date: LocalDate): SampleDay {
        // date picks the scheme while the clamped dayIndex picks the label, so the two need not
        // describe the same weekday.
        val scheme = effectiveScheme(profile, date)
        val slots = scheme.slots.map { s ->
            val start = clockToMinutes(s.startTime)
            val end = clockToMinutes(s.endTime)
            SampleSlot(
                number = s.number,
                startTime = s.startTime,
                endTime = s.endTime,
                alias = s.alias,
                bigSection = scheme.bigSectionOf(s.number),
                isEvening = scheme.isEvening(s.number),
                durationMinutes = (end - start).coerceAtLeast(0)
            )
        }
        // Clamping means an index of 0 or 8 still produces a valid label and stored dayIndex.
        val idx = dayIndex.coerceIn(1, 7)
        return SampleDay(
            date = date,  // 方案仍由 date 决定
            dayIndex = idx,
            label = dayLabel(profile, idx),
            scheme = scheme,
            slots = slots,
            firstStart = scheme.firstStart(),
            lastEnd = scheme.lastEnd(),
            totalMinutes = slots.sumOf { it.durationMinutes },
            eveningCount = slots.count { it.isEvening }
        )
    }

    // ── 档案 diff / 摘要 ─────────────────────────────────────────────────

    /** 档案的简短文字描述。 */
    fun describe(profile: SchoolProfile): String = SchoolCatalog.summaryOf(profile)

    /** 档案关键字段摘要。 */
    fun digest(profile: SchoolProfile): ProfileDigest = ProfileDigest(
        weekStart = profile.weekStart.label,
        sectionCount = sectionCount(profile),
        firstStart = profile.summer.firstStart() ?: "—",
        lastEnd = profile.summer.lastEnd() ?: "—",
        termWeeks = profile.termWeeks,
        parity = profile.parityScheme.label,
        holiday = profile.holidayPolicy.label,
        login = profile.login.summary()
    )

    /** 两套档案的差异列表(只列不同的关键字段)。 */
    fun diff(left: SchoolProfile, right: SchoolProfile): List<ProfileDiff> {
        // Entries follow a fixed order: week start, sections per day, first section, term weeks,
        // parity, holiday, login. The list is empty when all of these match; only the summer
        // scheme's first start is compared.
        val d = mutableListOf<ProfileDiff>()
        if (left.weekStart != right.weekStart)
            d.add(ProfileDiff("每周起始日", left.weekStart.label, right.weekStart.label))
        if (sectionCount(left) != sectionCount(right))
            d.add(ProfileDiff("每天节次", "${sectionCount(left)} 节", "${sectionCount(right)} 节"))
        val l1 = left.summer.firstStart(); val r1 = right.summer.firstStart()
        // A missing first start is shown as a dash on that side.
        if (l1 != r1) d.add(ProfileDiff("第一节", l1 ?: "—", r1 ?: "—"))
        if (left.termWeeks != right.termWeeks)
            d.add(ProfileDiff("学期周数", "${left.termWeeks} 周", "${right.termWeeks} 周"))
        if (left.parityScheme != right.parityScheme)
            d.add(ProfileDiff("单双周口径", left.parityScheme.label, right.parityScheme.label))
        if (left.holidayPolicy != right.holidayPolicy)
            d.add(ProfileDiff("节假日口径", left.holidayPolicy.label, right.holidayPolicy.label))
        // Login settings are compared with equals, and the difference is shown through their
        // summaries.
        if (left.login != right.login)
            d.add(ProfileDiff("登录方式", left.login.summary(), right.login.summary()))
        return d
    }
}
