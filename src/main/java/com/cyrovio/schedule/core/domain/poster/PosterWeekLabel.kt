/*
 * Turns a set of week numbers into display labels and converts between week numbers and calendar
 * dates counted from the Monday of the semester's first week. short and format both drop
 * non-positive weeks and sort them. They then try a parity suffix for strictly odd or even runs,
 * and fall back to range compression otherwise. badge builds on short. The date helpers all align
 * dates to Monday the same way, so relativeWeek and weekMonday agree on where week 1 begins.
 */
package com.cyrovio.schedule.core.domain.poster

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 把“周次集合”格式化成周次标签，并提供周次与日期的换算。
 *
 * 例：`{7,8,9,10,11,12}` → “7-12周”；`{1,3,5}` → “1-5周单”（仅单数周）；`{3}` → “第3周”。
 * 非正数的周次会被忽略。
 */
object PosterWeekLabel {

    /** 紧凑标签，用于窄处。 */
    fun short(weeks: Set<Int>): String {
        val sorted = weeks.filter { it > 0 }.sorted()
        if (sorted.isEmpty()) return ""
        // Example {1,3,5}: parity gives "单" and contiguousByStep gives "1-5", so the result is
        // "1-5单".
        val parity = parity(sorted.toSet())
        // 仅当整体为严格单/双周且步长为 2 连续（如 1,3,5 / 2,4,6）时才显示奇偶后缀；
        // 其他情况只给压缩后的范围。
        if (parity.isNotEmpty()) {
            // Two odd weeks such as {1,3} fail the three-item minimum in contiguousByStep, so they
            // fall through to compress and give "1,3".
            contiguousByStep(sorted, 2)?.let { return "${it}${parity}" }
        }
        return compress(sorted)
    }

    /** 带“周”字的标签，用于宽处。 */
    fun format(weeks: Set<Int>): String {
        val sorted = weeks.filter { it > 0 }.sorted()
        if (sorted.isEmpty()) return ""
        // A single week is handled before parity, which would return empty for fewer than two
        // items anyway.
        if (sorted.size == 1) return "第${sorted[0]}周"
        val parity = parity(sorted.toSet())
        if (parity.isNotEmpty()) {
            // 严格单/双周且步长为 2 连续时，以“起-止周”加奇偶后缀表示。
            contiguousByStep(sorted, 2)?.let { return "${it}周${parity}" }
        }
        return "${compress(sorted)}周"
    }

    /** 课表格子/角标用的超短标签，如“W1-5单”。 */
    fun badge(weeks: Set<Int>): String = short(weeks).let { if (it.isEmpty()) "" else "W$it" }

    /** 全部为单/双周时返回“单”/“双”，否则空。 */
    fun parity(weeks: Set<Int>): String {
        val sorted = weeks.filter { it > 0 }.sorted()
        if (sorted.size < 2) return ""
        val allOdd = sorted.all { it % 2 == 1 }
        val allEven = sorted.all { it % 2 == 0 }
        return when {
            allOdd -> "单"
            allEven -> "双"
            else -> ""
        }
    }

    /** 若至少 3 项且按固定步长 [step] 完全连续，返回 “1-5” 形式；否则 null。 */
    private fun contiguousByStep(sorted: List<Int>, step: Int): String? {
        if (sorted.size < 3) return null
        // Any gap other than step rejects the whole list, e.g. {1,3,7} returns null, and the
        // caller then compresses it to "1,3,7".
        for (i in 1 until sorted.size) if (sorted[i] - sorted[i - 1] != step) return null
        return "${sorted.first()}-${sorted.last()}"
    }

    /** 通用区间压缩：`{1,2,3,7,9,10}` → “1-3,7,9-10”。 */
    fun compress(sorted: List<Int>): String {
        if (sorted.isEmpty()) return ""
        val parts = ArrayList<String>()
        var start = sorted[0]
        var prev = sorted[0]
        for (i in 1 until sorted.size) {
            val cur = sorted[i]
            // The input must already be sorted for runs to merge. Example {1,2,3,7}: the run 1-3
            // closes when 7 arrives.
            if (cur == prev + 1) {
                prev = cur
            } else {
                parts += if (start == prev) "$start" else "$start-$prev"
                start = cur
                prev = cur
            }
        }
        // Emits the last open run, which the loop never adds itself.
        parts += if (start == prev) "$start" else "$start-$prev"
        return parts.joinToString(",")
    }

    /** 教学周数：[weeks] 中正数周次的个数。 */
    fun count(weeks: Set<Int>): Int = weeks.count { it > 0 }

    /**
     * 学期进度：第 [current] 周 / 共 [totalWeeks] 周。
     * [totalWeeks] ≤ 0 时退化为单周（行为与 [title] 一致）。
     */
    fun progress(current: Int, totalWeeks: Int): String {
        val cur = current.coerceAtLeast(0)
        val total = totalWeeks.coerceAtLeast(0)
        // Negative inputs clamp to 0, e.g. progress(-2, 18) gives "第0周 / 共18周".
        return if (total <= 0) "第${cur}周" else "第${cur}周 / 共${total}周"
    }

    /** 仅当前周：第 [current] 周。 */
    fun title(current: Int): String = "第${current.coerceAtLeast(0)}周"

    /**
     * 计算“今天”是学期第几周（按周一为一周起点，第 1 周从 [semesterStart] 所在周算起）。
     * 若今天所在周早于开学所在周返回 0。
     */
    fun relativeWeek(semesterStart: LocalDate, today: LocalDate): Int {
        // Subtracting dayOfWeek.value - 1 moves a date back to its Monday, since Monday is 1 and
        // Sunday is 7.
        val s = semesterStart.minusDays((semesterStart.dayOfWeek.value - 1).toLong())
        val t = today.minusDays((today.dayOfWeek.value - 1).toLong())
        val diff = ChronoUnit.DAYS.between(s, t)
        if (diff < 0) return 0
        // Example: the start is a Wednesday and today is the next Monday; the two Mondays are 7
        // days apart, so diff / 7 = 1 and the result is week 2.
        return (diff / 7).toInt() + 1
    }

    /** 推算第 [week] 周（≥1）**周一**的日期；小于 1 的周次按第 1 周处理。 */
    fun weekMonday(semesterStart: LocalDate, week: Int): LocalDate {
        val s = semesterStart.minusDays((semesterStart.dayOfWeek.value - 1).toLong())
        // Week 0 or a negative week clamps to an offset of 0, which is the first Monday.
        return s.plusWeeks((week - 1).coerceAtLeast(0).toLong())
    }

    /**
     * 推算第 [week] 周（≥1）的第 [dayIndex] 天日期（0=周一 … 6=周日）。
     */
    fun dateOf(semesterStart: LocalDate, week: Int, dayIndex: Int): LocalDate =
        weekMonday(semesterStart, week).plusDays(dayIndex.toLong())
}
