/*
 * Describes a numbered slot whose start and end times are strings, with an optional alias.
 */
package com.cyrovio.schedule.core.model

data class TimeSlot(
    val number: Int,
    val startTime: String,
    val endTime: String,
    val alias: String? = null,
)
