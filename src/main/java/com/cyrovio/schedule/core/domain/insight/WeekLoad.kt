/*
 * Holds the class count and total minutes for one week.
 */
package com.cyrovio.schedule.core.domain.insight

data class WeekLoad(
    val week: Int,
    val classCount: Int,
    val minutes: Int,
)
