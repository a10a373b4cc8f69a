package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.model.TimeSlot

/**
 * Bundle returned by the course HTML parsers. The auxiliary fields
 * (semesterStart/totalWeeks/timeSlots) stay null when a parser doesn't
 * provide them.
 */
private data class ParseOutcome(
    val courses: List<JwApi.ImportedCourse>,
    val warnings: List<String>,
    val semesterStart: String? = null,
    val totalWeeks: Int? = null,
    val timeSlots: List<TimeSlot>? = null
)
