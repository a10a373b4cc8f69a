/*
 * Carries one heatmap report's results, plus two getters derived from its lists.
 */
package com.cyrovio.schedule.core.domain.report

/** 热力矩阵报告的使用结论。 */
data class HeatmapModel(
    val grid: HeatGrid,
    val dayTotals: List<HeatDay>,
    val sectionTotals: List<Int>,
    val freeSlots: List<FreeSlot>,
    val totalMinutes: Int,
    val busiestWeekday: Int?,
    val quietestWeekday: Int?,
    val longestFreeSlot: FreeSlot?,
    val hasData: Boolean
) {
    /**
     * Recomputed per access; null for empty dayTotals, the earlier day on ties.
     */
    val busiestDay: HeatDay?
        get() = dayTotals.maxByOrNull { it.minutes }
    val freeSlotCount: Int get() = freeSlots.size
}
