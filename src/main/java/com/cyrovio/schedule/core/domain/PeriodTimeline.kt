/*
 * Turns a scheme's TimeSlot list (section numbers with "HH:mm" clock strings) into minute-of-day
 * rows, then derives validation messages, the scheme in force on a date, day-part grouping,
 * section remapping between schemes and fractional row positions for a timeline. Most functions go
 * through the private rowsOf, which silently drops slots with unparsable times and sorts by
 * number. Only validateSlots reports bad input, so the other functions assume, without checking,
 * that slots have already passed it. The object holds no state, and big-section grouping is
 * delegated to BigSectionPlanner.
 */
package com.cyrovio.schedule.core.domain

import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.model.TimeSlot
import java.time.LocalDate
import java.time.LocalTime

/**
 * 作息方案时间轴。
 *
 * 把 TimeSlot 这组带时钟的节次换算成分钟、行位置、时段与节次映射等结果的纯计算函数。
 */
object PeriodTimeline {

    /**
     * Start and end are minutes since midnight, so ordering, overlap and distance between sections
     * are plain integer comparisons.
     */
    private data class Row(val number: Int, val startMinute: Int, val endMinute: Int)

    const val MINUTES_PER_DAY = 24 * 60

    /** 解析 "HH:mm"；格式非法返回 null。 */
    fun parseClock(text: String?): LocalTime? {
        // Null input becomes an empty string and fails the match; "8:05" passes with a one-digit
        // hour, while "24:00" passes the pattern but is rejected by the range check below.
        val match = Regex("""^(\d{1,2}):(\d{2})$""").find(text?.trim().orEmpty()) ?: return null
        val hour = match.groupValues[1].toIntOrNull() ?: return null
        val minute = match.groupValues[2].toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) return null
        return LocalTime.of(hour, minute)
    }

    /**
     * Seconds and nanoseconds are dropped, so 08:30:59 gives 510.
     */
    fun minuteOfDay(time: LocalTime): Int = time.hour * 60 + time.minute

    fun formatClock(minutes: Int): String {
        // Kotlin's % keeps the dividend's sign, so the double modulo is needed to wrap negatives:
        // -30 becomes 1410 ("23:30") and 1500 becomes 60 ("01:00").
        val m = ((minutes % MINUTES_PER_DAY) + MINUTES_PER_DAY) % MINUTES_PER_DAY
        return "%02d:%02d".format(m / 60, m % 60)
    }

    /**
     * 校验一个方案的节次。返回错误文案，通过则返回 null。
     * 按编号排序后相邻节次的时间不允许交叉。
     */
    fun validateSlots(slots: List<TimeSlot>): String? {
        if (slots.isEmpty()) return "作息时间表不能为空"
        // Duplicates are checked before continuity so they get their own message rather than a
        // numbering error.
        if (slots.map { it.number }.distinct().size != slots.size) return "节次编号不能重复"
        val ordered = slots.sortedBy { it.number }
        // After sorting, numbers must be exactly 1..n; {1, 2, 4} fails at index 2.
        ordered.forEachIndexed { index, slot ->
            if (slot.number != index + 1) return "节次编号必须从 1 开始连续排列"
        }
        val rows = mutableListOf<Row>()
        for (slot in ordered) {
            val start = parseClock(slot.startTime) ?: return "第${slot.number}节开始时间无效，请填写 HH:MM"
            val end = parseClock(slot.endTime) ?: return "第${slot.number}节结束时间无效，请填写 HH:MM"
            // Equal start and end are rejected, and a slot cannot cross midnight because the end
            // must be later on the same clock.
            if (!end.isAfter(start)) return "第${slot.number}节结束时间必须晚于开始时间"
            rows += Row(slot.number, minuteOfDay(start), minuteOfDay(end))
        }
        // Checking only neighbours is enough: each row ends after it starts and each later row
        // starts no earlier than the previous end, so starts rise with number. A section may begin
        // exactly when the previous one ends.
        rows.zipWithNext().forEach { (earlier, later) ->
            if (later.startMinute < earlier.endMinute) {
                return "第${earlier.number}节与第${later.number}节时间重叠"
            }
        }
        return null
    }

    /** 某日期生效的方案：取「生效日期 ≤ 该日期」里最晚的那条；都晚于该日期时取生效日期最晚的一条。 */
    fun activeScheme(schemes: List<SchemeTimeline>, date: LocalDate): SchemeTimeline? {
        // Schemes whose effectiveFrom cannot be parsed are left out and can never be chosen.
        val parsed = schemes.mapNotNull { scheme ->
            SemesterStore.parseDate(scheme.effectiveFrom)?.let { scheme to it }
        }
        if (parsed.isEmpty()) return null
        val sorted = parsed.sortedBy { it.second }
        // With schemes effective from day 1 and day 100, day 50 picks day 1, and a date before day
        // 1 falls back to day 100. sortedBy is stable, so among equal dates the one later in the
        // input list wins.
        return (sorted.lastOrNull { !it.second.isAfter(date) } ?: sorted.last()).first
    }

    fun activeSlots(schemes: List<SchemeTimeline>, date: LocalDate): List<TimeSlot> =
        activeScheme(schemes, date)?.slots.orEmpty()

    /**
     * With duplicate numbers, the first in list order is returned.
     */
    fun slotFor(slots: List<TimeSlot>, section: Int): TimeSlot? =
        slots.firstOrNull { it.number == section }

    /** 从 "第1-2节"、"第 3、4 节"、"1-2节" 等文本里取出节次范围。 */
    fun parseSectionRangeFromLabel(text: String): Pair<Int, Int>? {
        // Every number inside "第…节" is collected and min/max taken, so "第4,1,2节" gives (1, 4).
        // "第1-2节" does not match here because "-" is outside the class, and it is handled by the
        // plain pattern below.
        val formal = Regex("""第\s*([\d,\s、，]+)\s*节""").find(text)
        if (formal != null) {
            val numbers = formal.groupValues[1].split(Regex("""[,，\s、]+""")).mapNotNull { it.toIntOrNull() }
            val start = numbers.minOrNull()
            val end = numbers.maxOrNull()
            if (start != null && end != null) return start to end
        }
        // A lone number gives start = end, and a reversed "4-2节" is normalised to (2, 4).
        val plain = Regex("""(\d+)\s*(?:[-~—至到]\s*(\d+))?\s*节""").find(text) ?: return null
        val start = plain.groupValues[1].toIntOrNull() ?: return null
        val end = plain.groupValues[2].ifEmpty { plain.groupValues[1] }.toIntOrNull() ?: return null
        return minOf(start, end) to maxOf(start, end)
    }

    // ---- 时段分组（上午 / 中午 / 下午 / 晚上）----

    /**
     * 按开始时刻划分时段：
     * 开课在 12:00 前算上午，12–14 算中午，14–18 算下午，18:00 起算晚上。
     */
    fun partOfMinute(minute: Int): DayPart {
        // 720 (12:00) is hour 12, so NOON; 839 (13:59) is still NOON; 840 is AFTERNOON. Out-of-day
        // values are clamped into morning or evening.
        val hour = (minute / 60).coerceIn(0, 23)
        return when {
            hour < 12 -> DayPart.MORNING
            hour < 14 -> DayPart.NOON
            hour < 18 -> DayPart.AFTERNOON
            else -> DayPart.EVENING
        }
    }

    fun partOf(time: LocalTime): DayPart = partOfMinute(minuteOfDay(time))

    /** 节次属于哪个时段；编号、时间非法返回 null。 */
    fun partOfSection(section: Int, slots: List<TimeSlot>): DayPart? {
        val row = rowsOf(slots).firstOrNull { it.number == section } ?: return null
        return partOfMinute(row.startMinute)
    }

    /** 方案内各时段的节次数，去掉计数为 0 的、按时段先后排序。 */
    fun partCounts(slots: List<TimeSlot>): List<Pair<DayPart, Int>> =
        rowsOf(slots)
            .groupBy { partOfMinute(it.startMinute) }
            .mapNotNull { (part, group) -> part to group.size }
            .sortedBy { it.first.ordinal }

    /**
     * 各时段覆盖的节次编号区间（该时段首节到末节），按时段先后排列。无节次的时段不出现。
     */
    fun partRanges(slots: List<TimeSlot>): Map<DayPart, IntRange> {
        val rows = rowsOf(slots)
        if (rows.isEmpty()) return emptyMap()
        val ranges = rows
            .groupBy { partOfMinute(it.startMinute) }
            .mapValues { (_, group) -> group.first().number..group.last().number }
        // Rebuilding from DayPart.entries orders the map by declaration order instead of by the
        // order groupBy met each part.
        return DayPart.entries.filter { ranges.containsKey(it) }.associateWith { ranges.getValue(it) }
    }

    /**
     * 换方案时把旧节次号换算到新方案。
     *
     * 换算按「时段 + 在该时段内的序号」对应；新方案在该时段没有节次时，
     * 按开始分钟取最近的一行（同样近时取编号小的）。
     * 旧方案里找不到该节次或新方案为空时返回 null。
     */
    fun remapSection(section: Int, oldSlots: List<TimeSlot>, newSlots: List<TimeSlot>): Int? {
        val oldRows = rowsOf(oldSlots)
        val newRows = rowsOf(newSlots)
        if (newRows.isEmpty()) return null
        val oldRow = oldRows.firstOrNull { it.number == section } ?: return null
        val part = partOfMinute(oldRow.startMinute)
        // This is the zero-based position of the old section among the old rows of the same part.
        val indexInPart = oldRows.filter { partOfMinute(it.startMinute) == part }
            .indexOfFirst { it.number == section }
        val partRows = newRows.filter { partOfMinute(it.startMinute) == part }
        // For example, an old evening section starting at 1140 with no evening rows in the new
        // scheme maps to the new row whose start is closest to 1140.
        if (partRows.isEmpty()) {
            return newRows.minWithOrNull(
                compareBy<Row> { kotlin.math.abs(it.startMinute - oldRow.startMinute) }.thenBy { it.number },
            )?.number
        }
        // The old index within its time part is added to the new part's first number. A new part
        // starting at 5 with old index 2 gives 7. A result past the new part's last section is
        // capped at that last section.
        return (partRows.first().number + indexInPart).coerceAtMost(partRows.last().number)
    }

    /**
     * Unmappable sections are dropped, and capping can map two old sections to the same number, so
     * the result can be shorter or contain repeats.
     */
    fun remapSections(sections: List<Int>, oldSlots: List<TimeSlot>, newSlots: List<TimeSlot>): List<Int> =
        sections.mapNotNull { remapSection(it, oldSlots, newSlots) }

    fun remapSectionRange(
        startSection: Int,
        endSection: Int,
        oldSlots: List<TimeSlot>,
        newSlots: List<TimeSlot>,
    ): Pair<Int, Int>? {
        // If either end fails, the whole range is null; min/max restores order in case remapping
        // inverted it.
        val start = remapSection(startSection, oldSlots, newSlots) ?: return null
        val end = remapSection(endSection, oldSlots, newSlots) ?: return null
        return minOf(start, end) to maxOf(start, end)
    }

    /** 某分钟数在节次行上的位置：整数部分是行序号，小数部分是行内进度；课间落在下一行开头。 */
    fun rowPositionOfMinutes(minutes: Int, slots: List<TimeSlot>): Float {
        val rows = rowsOf(slots)
        if (rows.isEmpty()) return 0f
        if (minutes <= rows.first().startMinute) return 0f
        rows.forEachIndexed { index, row ->
            if (minutes <= row.endMinute) {
                // rowsOf does not enforce end > start, so the divisor is kept at least 1.
                val denom = (row.endMinute - row.startMinute).coerceAtLeast(1)
                // With rows 480–525 and 535–580, minute 510 gives 0 + 30/45 ≈ 0.67, and 540 gives
                // 1 + 5/45.
                return index + (minutes - row.startMinute).toFloat() / denom
            }
            val nextStart = rows.getOrNull(index + 1)?.startMinute
            // This acts as a continue. A minute in a break, such as 530, reaches the return below
            // and lands at 1.0, the start of the next row. A minute past the last row returns the
            // row count.
            if (nextStart != null && minutes >= nextStart) return@forEachIndexed
            return (index + 1).toFloat()
        }
        return rows.size.toFloat()
    }

    fun rowPositionOf(time: LocalTime, slots: List<TimeSlot>): Float =
        rowPositionOfMinutes(minuteOfDay(time), slots)

    /** 某个时刻在节的哪一段（0..1）。 */
    fun fractionInRow(minutes: Int, slots: List<TimeSlot>): Float? {
        // Only minutes strictly after a row's start and up to its end match, so a start minute
        // gives null while an end minute gives 1.0.
        val row = rowsOf(slots).firstOrNull { minutes >= it.startMinute && minutes <= it.endMinute && minutes > it.startMinute }
            ?: return null
        val denom = (row.endMinute - row.startMinute).coerceAtLeast(1)
        return (minutes - row.startMinute).toFloat() / denom
    }

    private fun rowsOf(slots: List<TimeSlot>): List<Row> =
        slots.mapNotNull { slot ->
            val start = parseClock(slot.startTime)
            val end = parseClock(slot.endTime)
            if (start == null || end == null) null else Row(slot.number, minuteOfDay(start), minuteOfDay(end))
        }.sortedBy { it.number }

    /**
     * Exposes the parsed rows as (number, startMinute, endMinute), with the same dropping and
     * sorting as rowsOf.
     */
    fun rows(slots: List<TimeSlot>): List<Triple<Int, Int, Int>> =
        rowsOf(slots).map { Triple(it.number, it.startMinute, it.endMinute) }

    /** 结构化大节方案（见 [BigSectionPlanner]）。 */
    fun bigSectionPlan(slots: List<TimeSlot>): BigSectionPlan = BigSectionPlanner.plan(slots)

    /** 各大节覆盖的节次区间（见 [BigSectionPlanner]）。 */
    fun bigSectionGroups(slots: List<TimeSlot>): List<IntRange> =
        BigSectionPlanner.plan(slots).groups.map { it.sections }

    /** 节次属于第几个大节（1 起算）；落在 [groups] 外返回 0。 */
    fun bigSectionIndexOf(groups: List<IntRange>, section: Int): Int =
        groups.indexOfFirst { section in it }.let { if (it < 0) 0 else it + 1 }

}
