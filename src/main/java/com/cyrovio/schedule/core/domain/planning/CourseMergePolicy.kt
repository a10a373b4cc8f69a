/*
 * Merges an incoming course into an existing list when an entry with the same key is already
 * there, and appends it otherwise. The key joins day, start section, end section and the trimmed
 * term with the name, position and teacher; those three text fields have whitespace runs
 * collapsed, ends trimmed and letters lowercased, so differences in spacing or case still match.
 */
package com.cyrovio.schedule.core.domain.planning

import com.cyrovio.schedule.core.model.Course

/** 同名同时同地同教师课程的合并策略。 */
object CourseMergePolicy {
    private fun normalize(value: String?): String =
        value.orEmpty().replace(Regex("\\s+"), " ").trim().lowercase()

    fun mergeKey(course: Course, term: String): String = listOf(
        normalize(course.name),
        course.day.toString(),
        course.startSection.toString(),
        course.endSection.toString(),
        normalize(course.position),
        normalize(course.teacher),
        term.trim()
    ).joinToString("|")

    /** 合并同键课程：周次取并集，空的地点、教师、备注由新课补齐。 */
    fun mergeIncoming(
        existing: List<Course>,
        incoming: Course,
        termOf: (Course) -> String
    ): List<Course> {
        val target = mergeKey(incoming, termOf(incoming))
        val index = existing.indexOfFirst { mergeKey(it, termOf(it)) == target }
        if (index < 0) return existing + incoming
        val current = existing[index]
        // Only the first matching entry is replaced. Weeks [1,3] and [3,5] become [1,3,5], while
        // position, teacher and remark are taken from the incoming course only where the existing
        // value is empty or null.
        val mergedWeeks = (current.weeks + incoming.weeks).distinct().sorted()
        val position = current.position.ifEmpty { incoming.position }
        val teacher = current.teacher.ifEmpty { incoming.teacher }
        val remark = if (!current.remark.isNullOrEmpty()) current.remark else incoming.remark
        val updated = current.copy(
            teacher = teacher,
            position = position,
            remark = remark,
            weeks = mergedWeeks
        )
        val result = existing.toMutableList()
        result[index] = updated
        return result
    }
}
