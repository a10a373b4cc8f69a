/*
 * A single day's busy and free period counts, with the free windows and busy course names.
 */
package com.cyrovio.schedule.core.data.social

/**
 * 某一天的负荷快照（星期 + 忙闲 + 课程列表）。
 */
data class DayLoad(
    val weekday: Int,
    val dayLabel: String,
    val busyPeriods: Int,
    val freePeriods: Int,
    val freeWindows: List<FreeWindow>,
    val busyCourses: List<String>,
) {
    /** 繁忙度 0..1：忙碌节数占总节数的比例。 */
    val utilization: Double
        get() {
            // A day with no periods gives 0.0. For example, 3 busy and 5 free gives 0.375.
            val total = busyPeriods + freePeriods
            return if (total == 0) 0.0 else busyPeriods.toDouble() / total
        }
}
