/*
 * ImportDraft holds one imported timetable: its source, courses, periods, week count, optional
 * semester start and term, schema version and warnings. normalized() returns a copy with periods
 * deduplicated and ordered and each course's week list made explicit. toMap builds an
 * insertion-ordered map keyed by ImportDraftFields constants, and toJson hands it to
 * ImportJson.write. fromJson reads text back through ImportJson.parseObject and
 * ImportCodec.readDraft.
 */
package com.cyrovio.schedule.core.data.importing

data class ImportDraft(
    val source: ImportSource,
    val courses: List<ImportCourse> = emptyList(),
    val periods: List<ImportPeriod> = emptyList(),
    val totalWeeks: Int = 22,
    val semesterStart: String? = null,
    val term: String? = null,
    val schemaVersion: Int = 1,
    val warnings: List<String> = emptyList(),
) {
    /** 操作 courses 的便捷方式 */
    fun mapCourses(transform: (ImportCourse) -> ImportCourse): ImportDraft =
        copy(courses = courses.map(transform))

    /** 占位课程数 */
    val placeholderCount: Int get() = courses.count { it.placeholder }

    /** periods 按节次去重排序，课程周次按单双周展开后去重排序 */
    fun normalized(): ImportDraft {
        // distinctBy keeps the first period seen for each number before sorting, so numbers [3, 1,
        // 3] give [1, 3] with the earlier 3 kept.
        val cleanPeriods = periods.distinctBy { it.number }.sortedBy { it.number }
        // Each course's weeks become the distinct, ascending result of applying its parity to
        // them, and the copy's parity is set to ALL; for example, an applied result of [5, 3, 5]
        // is stored as [3, 5].
        val cleanCourses = courses.map { course ->
            course.copy(weeks = course.parity.apply(course.weeks).distinct().sorted(), parity = ImportWeekParity.ALL)
        }
        return copy(courses = cleanCourses, periods = cleanPeriods)
    }

    /** 序列化为 JSON */
    fun toJson(): String = ImportJson.write(toMap())

    /** 转为 Map 以便序列化 */
    fun toMap(): Map<String, Any?> {
        // linkedMapOf keeps insertion order, so serialized keys follow this order. The source is
        // written by enum name, and period entries use literal key strings rather than constants.
        return linkedMapOf(
            ImportDraftFields.KEY_SCHEMA_VERSION to schemaVersion,
            ImportDraftFields.KEY_SOURCE to source.name,
            ImportDraftFields.KEY_TOTAL_WEEKS to totalWeeks,
            ImportDraftFields.KEY_SEMESTER_START to semesterStart,
            ImportDraftFields.KEY_TERM to term,
            ImportDraftFields.KEY_PERIODS to periods.map { p ->
                linkedMapOf(
                    "number" to p.number,
                    "startTime" to p.startTime,
                    "endTime" to p.endTime,
                )
            },
            ImportDraftFields.KEY_COURSES to courses.map { it.toMap() },
            ImportDraftFields.KEY_WARNINGS to warnings
        )
    }

    companion object {
        /**
         * Parses the text into a map first, then lets ImportCodec build the draft from it.
         */
        fun fromJson(text: String): ImportDraft = ImportCodec.readDraft(ImportJson.parseObject(text))
    }
}
