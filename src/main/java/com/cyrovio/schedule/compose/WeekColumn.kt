/*
 * Immutable display values for one column, including whether it is hidden and whether it is today.
 */
package com.cyrovio.schedule.compose

data class WeekColumn(
    val displayWeekday: Int,
    val actualDay: Int,
    val hidden: Boolean,
    val badge: String?,
    val dateText: String,
    val isToday: Boolean,
)
