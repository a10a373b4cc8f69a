package com.cyrovio.schedule.core.domain.voice

import java.time.DayOfWeek

/** Inputs the announcement decision needs. */
data class AnnounceContext(
    val day: DayOfWeek,
    val minuteOfDay: Int,
    val courseName: String = "",
    val minutesUntil: Int? = null,
    val isExam: Boolean = false,
    val urgent: Boolean = false,
    val isSpeaking: Boolean = false,
)
