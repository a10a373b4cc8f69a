/*
 * Operations an import commit calls to store the selected term, generated ids, time slots, courses
 * and per-term start dates and week totals.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot

interface ImportCommitTarget {
    fun setSelectedTerm(term: String?)
    fun generateId(): String
    fun saveTimeSlots(slots: List<TimeSlot>)
    /**
     * Returns a function that maps a string to a color index, built from the existing courses.
     */
    fun colorAssigner(existing: List<Course>): (String) -> Int
    fun saveCourses(courses: List<Course>)
    fun setSemesterStart(term: String, date: String)
    fun setTotalWeeks(term: String, weeks: Int)
}
