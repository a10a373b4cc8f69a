/*
 * Builds a fixed day-by-day calendar for one semester and answers lookups against it. Construction
 * validates the week counts, derives firstMonday and termEnd, indexes holiday entries by parsed
 * date, then expands totalWeeks*7 PlannedDay records whose kind and label come from kindOf and
 * labelOf. The days are grouped into weeks and keyed by date, so later queries are plain list or
 * map reads and nothing is recomputed.
 */
package com.cyrovio.schedule.core.domain.planning

import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.domain.ScheduleCalendar
import com.cyrovio.schedule.core.domain.WeekParity
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 单学期日历模型：
 *  - 日期 ↔ 第 N 周星期几的换算
 *  - 每一天是上课日、考试、停课/调休（HolidayStore）、补课日还是休息
 *
 * [parityScheme] 注入单双周规则（见 WeekParityScheme）。
 */
class SemesterPlanner(
    val semesterStart: LocalDate,
    val totalWeeks: Int,
    val teachingWeeks: Int,
    val examWeeks: Int,
    holidays: List<HolidayStore.HolidayEntry> = emptyList(),
    val parityScheme: WeekParityScheme = WeekParityScheme(),
) {

    /**
     * Runs before the properties below are built. Example: totalWeeks 20, teachingWeeks 16,
     * examWeeks 4 passes; examWeeks 5 fails the sum check.
     */
    init {
        require(totalWeeks in 1..60) { "总周数需在 1-60" }
        require(teachingWeeks in 0..totalWeeks) { "教学周数需在 0..总周数" }
        require(examWeeks in 0..totalWeeks) { "考试周数需在 0..总周数" }
        require(teachingWeeks + examWeeks <= totalWeeks) { "教学周与考试周之和不能超过总周数" }
    }

    /** 本学期第 1 周周一（由 ScheduleCalendar.firstWeekMonday 计算）。 */
    val firstMonday: LocalDate = ScheduleCalendar.firstWeekMonday(semesterStart)

    /** 本学期末日：第 totalWeeks 周周日。 */
    val termEnd: LocalDate = firstMonday.plusDays(totalWeeks * 7L - 1)

    /** 调休/补课索引（date→entry，按日期排序后重复日期取首个）。 */
    private val holidayEntries: Map<LocalDate, HolidayStore.HolidayEntry> = buildEntryMap(holidays)

    /** 本学期全部天（按总周数铺开），周几对齐（周一=第 1 天）。 */
    val days: List<PlannedDay> = buildDays()

    /**
     * Dates outside firstMonday..termEnd have no key, so day and describe fall back for them.
     */
    private val daysByDate: Map<LocalDate, PlannedDay> = days.associateBy { it.date }

    /** 按周分组，顺序与 week 1..totalWeeks 对应。 */
    val weeks: List<List<PlannedDay>> = days.chunked(7)

    // ----- 时间换算 -----

    /** 日期 → 周次（1..totalWeeks）；学期外返回 null（早于第 1 周周一或超过学期末）。 */
    fun weekOf(date: LocalDate): Int? {
        val diff = ChronoUnit.DAYS.between(firstMonday, date)
        if (diff < 0) return null
        // Example: diff 13 gives floorDiv 1, week 2; with totalWeeks 10, diff 70 gives week 11 and
        // null.
        val week = Math.floorDiv(diff, 7L).toInt() + 1
        return if (week in 1..totalWeeks) week else null
    }

    /** （周次, 周几 1..7）→ 具体日期；越界返回 null。 */
    fun dateOf(week: Int, weekday: Int): LocalDate? {
        if (week !in 1..totalWeeks || weekday !in 1..7) return null
        // Example: week 3, weekday 2 gives 2*7+1 = 15 days after firstMonday.
        return firstMonday.plusDays((week - 1) * 7L + (weekday - 1))
    }

    /** 某周的完整 7 天（含假/考试/补课周）；超出 1..totalWeeks 返回空列表。 */
    fun daysInWeek(week: Int): List<PlannedDay> {
        if (week !in 1..totalWeeks) return emptyList()
        return weeks[week - 1]
    }

    /** 某周实际上课的天（由 PlannedDay.isTeachingDay 判定）。 */
    fun teachingDaysOfWeek(week: Int): List<PlannedDay> =
        daysInWeek(week).filter { it.isTeachingDay }

    /** 某周实际上课天数。 */
    fun teachingDayCount(week: Int): Int = teachingDaysOfWeek(week).size

    // ----- day/week 真相 -----

    /** 周次在学期中的性质：教学周/考试周/假期；越界返回 null。 */
    fun weekKind(week: Int): PlanDayKind? = when {
        // Classifies by week number only and ignores holiday entries and weekends, unlike kindOf.
        // Example: teachingWeeks 16, examWeeks 2 makes week 17 EXAM and week 19 BREAK.
        week !in 1..totalWeeks -> null
        week <= teachingWeeks -> PlanDayKind.TEACHING
        week <= teachingWeeks + examWeeks -> PlanDayKind.EXAM
        else -> PlanDayKind.BREAK
    }

    /** 该周的单双性（由本学期 parityScheme 派生）；越界返回 null。 */
    fun weekParity(week: Int): WeekParity? =
        if (week !in 1..totalWeeks) null else parityScheme.parityOf(week)

    /** 周标签："第 N 周（单双标签）"；越界返回"学期外"。 */
    fun weekTitle(week: Int): String =
        if (week !in 1..totalWeeks) "学期外" else "第 $week 周（${parityScheme.labelOf(week)}）"

    /** 学期外返回 null。 */
    fun day(date: LocalDate): PlannedDay? = daysByDate[date]

    /** 人话标签（来源：day.label；学期外给兜底）。 */
    fun describe(date: LocalDate): String = daysByDate[date]?.label ?: "学期外"

    /** 该日是否落在本学期内（firstMonday..termEnd）。 */
    fun isInTerm(date: LocalDate): Boolean =
        !date.isBefore(firstMonday) && !date.isAfter(termEnd)

    /** 该日的调休/停课/补课记录；无则为 null。 */
    fun holidayOf(date: LocalDate): HolidayStore.HolidayEntry? = holidayEntries[date]

    /** 全部调休/停课日（HOLIDAY）。 */
    val holidayDays: List<PlannedDay> get() = days.filter { it.kind == PlanDayKind.HOLIDAY }

    /** 全部补课日（MAKEUP）。 */
    val makeupDays: List<PlannedDay> get() = days.filter { it.kind == PlanDayKind.MAKEUP }

    // ----- 内部构建 -----

    private fun buildEntryMap(holidays: List<HolidayStore.HolidayEntry>): Map<LocalDate, HolidayStore.HolidayEntry> {
        // Entries whose date fails to parse are dropped. sortedBy is stable, so for a duplicate
        // date the earliest entry in the input list wins via putIfAbsent. Entries outside the term
        // stay in the map, so holidayOf still returns them though no PlannedDay uses them.
        val map = LinkedHashMap<LocalDate, HolidayStore.HolidayEntry>()
        holidays
            .mapNotNull { entry -> SemesterStore.parseDate(entry.date)?.let { it to entry } }
            .sortedBy { it.first }
            .forEach { (date, entry) -> map.putIfAbsent(date, entry) }
        return map
    }

    /**
     * Reads holidayEntries, which must stay declared above days: properties initialize in
     * declaration order, and moving it below would leave the map null here.
     */
    private fun buildDays(): List<PlannedDay> =
        (0 until totalWeeks * 7).map { offset ->
            val date = firstMonday.plusDays(offset.toLong())
            val week = offset / 7 + 1
            val weekday = date.dayOfWeek.value  // 1..7
            val entry = holidayEntries[date]
            val kind = kindOf(date, week, weekday, entry)
            PlannedDay(
                date = date,
                weekIndex = week,
                weekday = weekday,
                kind = kind,
                label = labelOf(date, week, weekday, kind, entry),
            )
        }

    /**
     * Order sets precedence: any holiday entry overrides every other rule, so a makeup entry on a
     * Saturday or in an exam week still yields MAKEUP; days before semesterStart are BREAK; exam
     * weeks cover all seven days, while weekdays 6 and 7 are BREAK only in teaching weeks.
     */
    private fun kindOf(date: LocalDate, week: Int, weekday: Int, entry: HolidayStore.HolidayEntry?): PlanDayKind =
        when {
            entry != null && entry.type == HolidayStore.Type.MAKEUP_CLASS -> PlanDayKind.MAKEUP
            entry != null -> PlanDayKind.HOLIDAY
            date.isBefore(semesterStart) -> PlanDayKind.BREAK
            week > teachingWeeks + examWeeks -> PlanDayKind.BREAK
            week > teachingWeeks -> PlanDayKind.EXAM
            weekday >= 6 -> PlanDayKind.BREAK
            else -> PlanDayKind.TEACHING
        }

    private fun labelOf(date: LocalDate, week: Int, weekday: Int, kind: PlanDayKind, entry: HolidayStore.HolidayEntry?): String {
        val prefix = "第 $week 周 ${weekdayLabel(weekday)} · "
        val body = when (kind) {
            PlanDayKind.TEACHING -> "上课日"
            PlanDayKind.HOLIDAY -> holidayText(entry)
            PlanDayKind.MAKEUP -> makeupText(entry)
            PlanDayKind.EXAM -> "考试"
            // Repeats the kindOf checks to tell which BREAK rule applied; what remains is a
            // teaching-week weekend.
            PlanDayKind.BREAK -> when {
                date.isBefore(semesterStart) -> "未开学"
                week > teachingWeeks + examWeeks -> "假期"
                else -> "休息"
            }
        }
        return prefix + body
    }

    private fun holidayText(entry: HolidayStore.HolidayEntry?): String {
        // Any type other than NO_CLASS, including a null entry, reads as 调休.
        val type = if (entry?.type == HolidayStore.Type.NO_CLASS) "停课" else "调休"
        val name = entry?.name?.trim().orEmpty()
        return if (name.isEmpty()) type else "$type · $name"
    }

    private fun makeupText(entry: HolidayStore.HolidayEntry?): String {
        // A missing or unparseable sourceDate falls back to plain 补课.
        val source = SemesterStore.parseDate(entry?.sourceDate) ?: return "补课"
        return "补课 · 补${weekdayLabel(source.dayOfWeek.value)}"
    }

    /**
     * Values outside 1..7 are not rejected and get a numeric label.
     */
    private fun weekdayLabel(weekday: Int) = when (weekday) {
        1 -> "周一"; 2 -> "周二"; 3 -> "周三"; 4 -> "周四"; 5 -> "周五"; 6 -> "周六"; 7 -> "周日"
        else -> "周$weekday"
    }
}
