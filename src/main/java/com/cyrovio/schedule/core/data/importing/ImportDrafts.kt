/*
 * Turns three kinds of schedule input (JwApi imported courses, a parsed share code and existing
 * Course objects) into an ImportDraft, and turns a draft back into TimeSlot and
 * JwApi.ImportedCourse lists. Every builder copies course fields into ImportCourse and removes
 * duplicate weeks before sorting them. Periods, total weeks and semester start are taken from
 * ImportBaseConfig wherever the input gives none, and the term always comes from the base config.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.ShareCode
import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.TimeSlot

object ImportDrafts {
    /**
     * Each nullable argument overrides the matching base value only when it is non-null, and the
     * caller's warnings pass straight into the draft.
     */
    fun fromImportedCourses(
        rows: List<JwApi.ImportedCourse>,
        source: ImportSource,
        base: ImportBaseConfig,
        semesterStart: String? = null,
        totalWeeks: Int? = null,
        periods: List<ImportPeriod>? = null,
        warnings: List<String> = emptyList(),
    ): ImportDraft {
        // Text fields are trimmed and the section range is put in order, so a row with
        // startSection 5 and endSection 3 becomes 3..5, while weeks [3, 1, 3] become [1, 3].
        return ImportDraft(
            source = source,
            courses = rows.map { course ->
                ImportCourse(
                    name = course.name.trim(),
                    teacher = course.teacher.trim(),
                    position = course.position.trim(),
                    day = course.day,
                    startSection = minOf(course.startSection, course.endSection),
                    endSection = maxOf(course.startSection, course.endSection),
                    weeks = course.weeks.distinct().sorted(),
                )
            },
            periods = periods ?: base.periods,
            totalWeeks = totalWeeks ?: base.totalWeeks,
            semesterStart = semesterStart ?: base.semesterStart,
            term = base.term,
            warnings = warnings,
        )
    }

    /**
     * Unlike fromImportedCourses, names and sections are copied without trimming or reordering,
     * the remark becomes the note, and semesterStart always comes from the base config.
     */
    fun fromShareCode(
        parsed: ShareCode.ParsedExternalSchedule,
        source: ImportSource,
        base: ImportBaseConfig,
    ): ImportDraft {
        return ImportDraft(
            source = source,
            courses = parsed.courses.map { course ->
                ImportCourse(
                    name = course.name,
                    teacher = course.teacher,
                    position = course.position,
                    day = course.day,
                    startSection = course.startSection,
                    endSection = course.endSection,
                    weeks = course.weeks.distinct().sorted(),
                    note = course.remark,
                )
            },
            periods = parsed.timeSlots?.map {
                // A parsed time slot keeps its number and its times, and when timeSlots is null
                // the base periods are used instead.
                ImportPeriod(it.number, it.startTime, it.endTime)
            } ?: base.periods,
            totalWeeks = parsed.totalWeeks ?: base.totalWeeks,
            semesterStart = base.semesterStart,
            term = base.term,
            warnings = parsed.warnings,
        )
    }

    /**
     * No warnings are passed here and total weeks come from the base config, so only the periods
     * can be overridden.
     */
    fun fromCourses(
        courses: List<Course>,
        source: ImportSource,
        base: ImportBaseConfig,
        periods: List<ImportPeriod>? = null,
    ): ImportDraft {
        return ImportDraft(
            source = source,
            courses = courses.map { course ->
                ImportCourse(
                    name = course.name,
                    teacher = course.teacher,
                    position = course.position,
                    day = course.day,
                    startSection = course.startSection,
                    endSection = course.endSection,
                    weeks = course.weeks.distinct().sorted(),
                    note = course.remark,
                )
            },
            periods = periods ?: base.periods,
            totalWeeks = base.totalWeeks,
            semesterStart = base.semesterStart,
            term = base.term,
        )
    }

    fun toTimeSlots(draft: ImportDraft): List<TimeSlot> = draft.periods.map { it.toTimeSlot() }

    fun toImportedCourses(draft: ImportDraft): List<JwApi.ImportedCourse> {
        return draft.courses.map { it.toImportedCourse() }
    }
}
