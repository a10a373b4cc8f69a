/*
 * Immutable bundle of what the widget code reads: courses, slots, week position, theme, display
 * toggles, opacity, holidays, rotation interval, exams and events.
 */
package com.cyrovio.schedule.compose.widget

import com.cyrovio.schedule.core.data.HolidayStore
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.CustomEvent
import com.cyrovio.schedule.core.model.Exam
import com.cyrovio.schedule.core.model.TimeSlot

data class AwSnapshot(
    val courses: List<Course>,
    val slots: List<TimeSlot>,
    val week: Int?,
    val totalWeeks: Int,
    val dark: Boolean,
    val showTeacher: Boolean = true,
    val showLocation: Boolean = true,
    val widgetOpacity: Float = 0.9f,
    val holidays: HolidayStore? = null,
    val rotateIntervalMillis: Long = AwRotation.DEFAULT_INTERVAL_SECONDS * 1000L,
    val exams: List<Exam> = emptyList(),
    val events: List<CustomEvent> = emptyList()
)
