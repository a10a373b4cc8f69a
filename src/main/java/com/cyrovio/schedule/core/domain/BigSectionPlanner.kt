/*
 * Builds a BigSectionPlan from timetable slots, or from a bare section count when no slot is
 * usable. plan turns slots into rows sorted by number. A daytime row starts a group of up to two
 * rows, and an evening row absorbs all following evening rows. resolve tries plan first and falls
 * back only when it yields no groups.
 */
package com.cyrovio.schedule.core.domain

import com.cyrovio.schedule.core.model.TimeSlot
import java.time.LocalTime
import kotlin.ranges.IntRange

/**
 * 大节划分：把源数据库中的若干小节按 [SECTIONS_PER_GROUP] 合并为大节。
 * 非晚间时段按序号两节一组；晚间（上课时间 >= [EVENING_START_MINUTE]）连续的小节合并为一个大节。
 * 大节时间取区间首尾小节的起止时间。
 */
object BigSectionPlanner {

    /** 大节表头包含的小节数（2 = 两节课一组显示）。 */
    const val SECTIONS_PER_GROUP = 2

    /** 上课时间 >= 18:30 视为晚间，连续的晚间小节合并为一个大节。 */
    const val EVENING_START_MINUTE = 18 * 60 + 30

    /** 兜底方案中按两节一组划分的日间小节数。 */
    const val DAYTIME_SECTIONS = 8

    /**
     * @param slots 时间表节次；起止时间无法解析的节次被忽略。
     */
    fun plan(slots: List<TimeSlot>): BigSectionPlan {
        // Slots whose start or end makes PeriodTimeline.parseClock return null are dropped.
        // Grouping follows section number, not clock order.
        val rows = slots.mapNotNull { slot ->
            val start = PeriodTimeline.parseClock(slot.startTime) ?: return@mapNotNull null
            val end = PeriodTimeline.parseClock(slot.endTime) ?: return@mapNotNull null
            Row(
                number = slot.number,
                startMinute = PeriodTimeline.minuteOfDay(start),
                endMinute = PeriodTimeline.minuteOfDay(end),
                clockStart = slot.startTime,
                clockEnd = slot.endTime,
            )
        }.sortedBy { it.number }
        if (rows.isEmpty()) return BigSectionPlan.EMPTY

        val groups = mutableListOf<BigSectionGroup>()
        var index = 0
        while (index < rows.size) {
            // Only the first row of a group is checked. For example, 17:40 followed by 18:30 still
            // forms a daytime pair, while rows starting 18:30, 19:20 and 20:10 become one group of
            // 3.
            val count = if (rows[index].startMinute >= EVENING_START_MINUTE) {
                var j = index
                while (j + 1 < rows.size && rows[j + 1].startMinute >= EVENING_START_MINUTE) j++
                j - index + 1
            } else {
                // Near the end, an odd leftover row becomes a single-section group.
                minOf(SECTIONS_PER_GROUP, rows.size - index)
            }
            val chunk = rows.subList(index, index + count)
            // The range spans the first and last numbers, so rows 3 and 5 give 3..5, which also
            // covers 4.
            groups += BigSectionGroup(
                sections = chunk.first().number..chunk.last().number,
                startTime = chunk.first().clockStart,
                endTime = chunk.last().clockEnd,
            )
            // count is at least 1, so the loop always advances.
            index += count
        }
        return BigSectionPlan(groups)
    }

    /** 无时间表时的兜底：日间两节一组（奇数时末节单列），其余小节合为一组。 */
    fun fallback(maxSection: Int): BigSectionPlan {
        if (maxSection <= 0) return BigSectionPlan.EMPTY
        val groups = mutableListOf<BigSectionGroup>()
        // Example: maxSection 11 gives 1..2, 3..4, 5..6, 7..8, then 9..11. maxSection 5 gives
        // 1..2, 3..4, 5..5. Times are left empty.
        val dayMax = minOf(maxSection, DAYTIME_SECTIONS)
        var n = 1
        while (n <= dayMax) {
            groups += BigSectionGroup(n..minOf(n + 1, dayMax), "", "")
            n += SECTIONS_PER_GROUP
        }
        if (maxSection > dayMax) {
            groups += BigSectionGroup(dayMax + 1..maxSection, "", "")
        }
        return BigSectionPlan(groups)
    }

    /** 优先按时间表划分；得不到任何大节时使用兜底方案。 */
    fun resolve(slots: List<TimeSlot>, maxSection: Int): BigSectionPlan {
        val timetable = plan(slots)
        return if (timetable.count > 0) timetable else fallback(maxSection)
    }

    private data class Row(
        val number: Int,
        val startMinute: Int,
        val endMinute: Int,
        val clockStart: String,
        val clockEnd: String,
    )
}
