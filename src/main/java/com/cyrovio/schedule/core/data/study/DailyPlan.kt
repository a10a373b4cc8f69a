/*
 * Holds a day's fitted and overflow task lists with minute totals; load and completion are
 * recomputed on every read, so 300 total minutes against 240 capacity reads as load 1.0 after
 * clamping.
 */
package com.cyrovio.schedule.core.data.study

import java.time.LocalDate

/** 某一天的计划。 */
data class DailyPlan(
    val date: LocalDate,
    /** 当日已安排的计划项。 */
    val scheduled: List<PlannedTask>,
    /** 当日放不下的计划项。 */
    val overflow: List<PlannedTask>,
    val totalMinutes: Int,
    val capacityMinutes: Int,
    val doneMinutes: Int,
) {
    /** 负荷比例（限定在 0..1 之间；容量不大于 0 时为 0）。 */
    val load: Float
        get() = if (capacityMinutes <= 0) 0f else (totalMinutes.toFloat() / capacityMinutes).coerceIn(0f, 1f)

    /** 当日完成进度（已完成条目 / 全部条目，含溢出项）。 */
    val completion: Float
        get() {
            val all = scheduled + overflow
            return if (all.isEmpty()) 0f else all.count { it.done }.toFloat() / all.size
        }
}
