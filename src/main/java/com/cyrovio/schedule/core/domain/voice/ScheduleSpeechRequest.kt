/*
 * Holds the inputs for building one day's spoken schedule script; only the date and weekday labels
 * are required.
 */
package com.cyrovio.schedule.core.domain.voice

data class ScheduleSpeechRequest(
    val dateLabel: String,
    val weekdayLabel: String,
    val weekNumber: Int? = null,
    val courses: List<CourseSpeechInput> = emptyList(),
    val options: ScriptOptions = ScriptOptions.Default,
    val scriptId: String = "schedule-script"
)
