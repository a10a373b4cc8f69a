/*
 * Date, start and end of an exam; any of them may be null.
 */
package com.cyrovio.schedule.compose.widget

import java.time.LocalDate
import java.time.LocalTime

data class AwExamTime(
    val date: LocalDate?,
    val start: LocalTime?,
    val end: LocalTime?
)
