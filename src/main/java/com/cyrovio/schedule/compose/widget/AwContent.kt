/*
 * Sealed type wrapping a course, exam or custom event, so one list can hold all three and be
 * matched exhaustively.
 */
package com.cyrovio.schedule.compose.widget

import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.CustomEvent
import com.cyrovio.schedule.core.model.Exam

sealed interface AwContent {
    data class CourseItem(val course: Course) : AwContent
    data class ExamItem(val exam: Exam) : AwContent
    data class EventItem(val event: CustomEvent) : AwContent
}
