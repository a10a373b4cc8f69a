package com.cyrovio.schedule.core.domain.voice

/** Lightweight course shape. */
data class CourseLabelInput(
    val dayLabel: String,
    val sectionLabel: String,
    val courseName: String,
    val location: String = "",
    val teacher: String = "",
    val isLive: Boolean = false,
    val hasConflict: Boolean = false,
)
