/*
 * Holds one planning-range day's date, week position, kind and label.
 */
package com.cyrovio.schedule.core.domain.planning

import java.time.LocalDate

/** 规划区间内的一天。 */
data class PlannedDay(
    val date: LocalDate,
    val weekIndex: Int,
    val weekday: Int,
    val kind: PlanDayKind,
    val label: String,
) {
    /**
     * Makeup days also count as teaching days.
     */
    val isTeachingDay: Boolean
        get() = kind == PlanDayKind.TEACHING || kind == PlanDayKind.MAKEUP
}
