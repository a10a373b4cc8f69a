/*
 * Describes a plan issue raised when a candidate lands on a holiday-store date. Its kind is fixed
 * to HOLIDAY_CLASH with no other course, and it builds a Chinese message for each clash subtype.
 */
package com.cyrovio.schedule.core.domain.planning

import com.cyrovio.schedule.core.data.HolidayStore

/** 节假日冲突:候选撞放假/停课日,或落在补课日。 */
data class HolidayClash(
    override val day: Int,
    override val weeks: List<Int>,
    val date: String,
    val holidayName: String,
    val holidayType: HolidayStore.Type,
    val clash: HolidayClashKind,
    /** MAKEUP_REPLACED 时:源日期对应的真实星期。 */
    val sourceWeekday: Int? = null,
    /** MAKEUP_REPLACED 时:源日期所在的教学周次。 */
    val sourceWeek: Int? = null,
) : PlanIssue() {
    override val kind: IssueKind get() = IssueKind.HOLIDAY_CLASH
    override val otherCourseId: String? get() = null
    override val otherCourseName: String? get() = null
    override fun describe(): String {
        // A blank holidayName falls back to the type label, so the message always shows a name,
        // and the type label is repeated in parentheses.
        val name = holidayName.ifBlank { holidayType.label }
        return when (clash) {
            HolidayClashKind.NO_CLASS_DAY ->
                "$date 为${name}（${holidayType.label}），本次课不会发生"
            HolidayClashKind.MAKEUP_REPLACED -> {
                // sourceWeek and sourceWeekday are filled only for MAKEUP_REPLACED. A missing week
                // prints "?" and a missing weekday passes 0 to weekdayLabel.
                val srcWeekStr = sourceWeek?.toString() ?: "?"
                val srcWeekdayStr = "第${srcWeekStr}周${weekdayLabel(sourceWeekday ?: 0)}"
                "$date 为${name}（${holidayType.label}），改按$srcWeekdayStr 课表上课，" +
                    "候选${weekdayLabel(day)}的本次课停上"
            }
            // This message names only the date, not the holiday or its type.
            HolidayClashKind.MAKEUP_INVALID ->
                "$date 的补课源日期无效，本次课无法确认"
        }
    }
}
