/*
 * Holds a term label, an optional start date string, and a total week count that defaults to 22.
 */
package com.cyrovio.schedule.core.model

data class Semester(
    val term: String,
    val startDate: String?,
    val totalWeeks: Int = 22,
)
