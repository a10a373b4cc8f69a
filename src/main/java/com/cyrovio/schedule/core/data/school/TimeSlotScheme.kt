/*
 * Holds one timetable scheme's ordered list of period slots and answers lookups on it: a period by
 * number, the day's first start and last end, the evening periods, and big-section grouping via
 * BigSectionPlanner. Evening checks compare startTime text with "18:30" as strings, which orders
 * correctly only for zero-padded HH:mm values. bigSectionOf rebuilds the whole plan on each call.
 */
package com.cyrovio.schedule.core.data.school

import com.cyrovio.schedule.core.domain.BigSectionPlan
import com.cyrovio.schedule.core.domain.BigSectionPlanner
import com.cyrovio.schedule.core.model.TimeSlot

/**
 * 一套作息节次方案 —— 某种作息类型下的整套节次时间表。
 */
data class TimeSlotScheme(
    val id: String,
    val label: String,
    val slots: List<TimeSlot>,
    val seasonStart: String? = null,
    val seasonEnd: String? = null,
) {
    /**
     * Counts list entries, so duplicate period numbers each add one; sameSectionCount compares
     * only this value.
     */
    val sectionCount: Int get() = slots.size

    /** 按节次号取时间；找不到时返回 null。 */
    fun slotOf(number: Int): TimeSlot? = slots.firstOrNull { it.number == number }

    /** 首节开始时刻 / 末节结束时刻；方案为空时为 null。 */
    fun firstStart(): String? = slots.firstOrNull()?.startTime
    /**
     * Takes the last list element rather than the latest end time, so the result relies on slots
     * being in chronological order.
     */
    fun lastEnd(): String? = slots.lastOrNull()?.endTime

    /** 第一个开始时刻不早于 [EVENING_START] 的节次号；没有晚课则为 null。 */
    fun eveningStart(): Int? = slots.firstOrNull { it.startTime >= EVENING_START }?.number

    /** 该节次是否属于晚课段（开始时刻不早于 18:30）。 */
    fun isEvening(number: Int): Boolean = slotOf(number)?.let { it.startTime >= EVENING_START } == true

    /** 全部晚课节次，保持原顺序。 */
    fun eveningSlots(): List<TimeSlot> = slots.filter { it.startTime >= EVENING_START }

    /** 该节次在本方案下所属的大节。 */
    fun bigSectionOf(number: Int): Int = bigSectionPlan().groupOf(number)

    /** 按本方案的节次计算大节划分，算法见 [BigSectionPlanner]。 */
    fun bigSectionPlan(): BigSectionPlan = BigSectionPlanner.plan(slots)

    /**
     * Returns "未设置" when there are no slots; for example, slots from 08:00 to 21:45 give
     * "08:00-21:45".
     */
    fun timeRangeText(): String {
        val start = firstStart() ?: return "未设置"
        val end = lastEnd() ?: return "未设置"
        return "$start-$end"
    }

    companion object {
        /** 不早于 "18:30" 开始的节次按晚课算。 */
        const val EVENING_START = "18:30"
    }

    /** 两套方案节次数是否一致。 */
    fun sameSectionCount(other: TimeSlotScheme): Boolean = sectionCount == other.sectionCount
}
