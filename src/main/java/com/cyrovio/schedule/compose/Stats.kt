/*
 * Holds schedule summary counts, including the busiest day and its course count.
 */
package com.cyrovio.schedule.compose

data class Stats(
    val totalCourses: Int,
    val busyDays: Int,
    val bigSections: Int,
    val busiestDay: Int,   // 哪天课最多
    val busiestCount: Int
)
