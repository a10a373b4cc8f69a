/*
 * Sits between the widget code and WidgetRotation, forwarding interval, entry and visibility calls
 * to the shared logic, and adds a filter that removes courses already finished at a given time.
 */
package com.cyrovio.schedule.compose.widget

import com.cyrovio.schedule.core.domain.WidgetEntry
import com.cyrovio.schedule.core.domain.WidgetRotation
import com.cyrovio.schedule.core.model.Course
import java.time.LocalDate
import java.time.LocalTime

internal object AwRotation {
    /**
     * 300 seconds is five minutes; AwSnapshot multiplies it by 1000 to get its default of 300 000
     * ms.
     */
    const val DEFAULT_INTERVAL_SECONDS = 300

    fun intervalMillis(seconds: Int): Long {
        return WidgetRotation.intervalMillis(seconds)
    }

    /**
     * Keeps the input order; each end time comes from awCourseEnd with the snapshot, and
     * WidgetRotation.isFinished compares it with now.
     */
    fun upcoming(snapshot: AwSnapshot, courses: List<Course>, now: LocalTime): List<Course> {
        val visible = ArrayList<Course>()
        courses.forEach { course ->
            if (!WidgetRotation.isFinished(awCourseEnd(snapshot, course), now)) visible.add(course)
        }
        return visible
    }

    fun entries(
        snapshot: AwSnapshot,
        date: LocalDate,
        now: LocalTime
    ): List<WidgetEntry<AwContent>> {
        return awEntries(snapshot, date, now)
    }

    fun visibleEntries(
        entries: List<WidgetEntry<AwContent>>,
        limit: Int,
        intervalMillis: Long,
        nowMillis: Long
    ): List<WidgetEntry<AwContent>> {
        return WidgetRotation.visibleEntries(entries, limit, intervalMillis, nowMillis)
    }
}
