/*
 * Collapses courses that share a normalized name, day, start and end section, position and teacher
 * into one entry whose weeks are the union of all matches. Entries keep the order in which each
 * shape first appears, and the earliest course's other fields win.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.model.Course

internal object CourseMerger {
    fun merge(courses: List<Course>): List<Course> {
        val merged = mutableListOf<Course>()
        val indexByShape = mutableMapOf<String, Int>()

        // Whitespace runs are collapsed, trimmed and lowercased, so "Math  A" and "math a" produce
        // the same key.
        courses.forEach { course ->
            val key = listOf(
                course.name.replace(Regex("\\s+"), " ").trim().lowercase(),
                course.day.toString(),
                course.startSection.toString(),
                course.endSection.toString(),
                course.position.replace(Regex("\\s+"), " ").trim().lowercase(),
                course.teacher.replace(Regex("\\s+"), " ").trim().lowercase(),
            ).joinToString("|")
            val index = indexByShape[key]
            if (index == null) {
                indexByShape[key] = merged.size
                // Courses that are never merged still get their weeks deduplicated and sorted.
                merged += course.copy(weeks = course.weeks.distinct().sorted())
            } else {
                val previous = merged[index]
                // Position, teacher and remark from the earlier entry are kept. A later course
                // only fills in a blank position or teacher, or a null remark.
                merged[index] = previous.copy(
                    weeks = (previous.weeks + course.weeks).distinct().sorted(),
                    position = previous.position.ifBlank { course.position },
                    teacher = previous.teacher.ifBlank { course.teacher },
                    remark = previous.remark ?: course.remark,
                )
            }
        }
        return merged
    }
}
