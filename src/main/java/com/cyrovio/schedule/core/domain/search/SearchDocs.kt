/*
 * Turns courses, custom events, exams and rooms into SearchDoc records for search. Each builder
 * fills the title, room, note and subtitle from its source and takes its id from SearchIds.
 */
package com.cyrovio.schedule.core.domain.search

import com.cyrovio.schedule.core.data.SemesterStore
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.CustomEvent
import com.cyrovio.schedule.core.model.Exam

object SearchDocs {
    fun course(course: Course): SearchDoc {
        // Weeks below 1 are dropped and the rest are deduplicated and sorted, so [3, 1, 0, 3]
        // becomes [1, 3]. Day 2 with sections 3 to 4 gives the subtitle "周二 3-4 节".
        return SearchDoc(
            id = SearchIds.course(course.id),
            type = SearchDocType.COURSE,
            title = course.name,
            teacher = course.teacher,
            room = course.position,
            note = course.remark.orEmpty(),
            subtitle = "${weekdayLabel(course.day)} ${course.startSection}-${course.endSection} 节",
            weeks = course.weeks.filter { it >= 1 }.distinct().sorted()
        )
    }

    fun event(event: CustomEvent): SearchDoc {
        // Blank parts among type, date and start time are skipped before joining with " · ".
        return SearchDoc(
            id = SearchIds.event(event.id),
            type = SearchDocType.EVENT,
            title = event.title,
            room = event.location.orEmpty(),
            note = event.remark.orEmpty(),
            subtitle = listOf(event.type, event.date, event.startTime)
                .filter { it.isNotBlank() }
                .joinToString(" · "),
            date = SemesterStore.parseDate(event.date),
            createdAt = event.createdAt
        )
    }

    fun exam(exam: Exam): SearchDoc {
        // Course code, exam type and seat number are each added only when not blank, then joined
        // with spaces.
        val notes = buildList {
            if (exam.courseCode.isNotBlank()) add(exam.courseCode)
            exam.examType?.takeIf { it.isNotBlank() }?.let(::add)
            if (exam.seatNumber.isNotBlank()) add("座位 ${exam.seatNumber}")
        }.joinToString(" ")

        // A blank course code makes the id use the course name instead.
        return SearchDoc(
            id = SearchIds.exam(
                courseCode = exam.courseCode.ifBlank { exam.courseName },
                examTime = exam.examTime,
                location = exam.location
            ),
            type = SearchDocType.EXAM,
            title = exam.courseName,
            teacher = exam.teacher,
            room = exam.location,
            note = notes,
            subtitle = exam.examTime
        )
    }

    fun room(room: SearchRoom): SearchDoc {
        // Avoids repeating the building. With building "A", name "A101" gives "A101" and name
        // "101" gives "A 101". If either part is blank, the other is used alone.
        val name = when {
            room.building.isBlank() -> room.name
            room.name.isBlank() -> room.building
            room.name.startsWith(room.building) -> room.name
            else -> "${room.building} ${room.name}"
        }
        // A blank or null campus is dropped, and floor 3 becomes "3层".
        val hint = listOfNotNull(
            room.campus?.takeIf { it.isNotBlank() },
            room.floor?.let { "${it}层" }
        ).joinToString(" ")

        return SearchDoc(
            id = SearchIds.room(room.building, room.name),
            type = SearchDocType.ROOM,
            title = name,
            room = room.name,
            note = hint,
            subtitle = room.building
        )
    }

    /**
     * Maps 1 to 7 to weekday labels starting on Monday. Any other number becomes 周 followed by
     * that number.
     */
    private fun weekdayLabel(day: Int): String {
        return when (day) {
            1 -> "周一"
            2 -> "周二"
            3 -> "周三"
            4 -> "周四"
            5 -> "周五"
            6 -> "周六"
            7 -> "周日"
            else -> "周$day"
        }
    }
}
