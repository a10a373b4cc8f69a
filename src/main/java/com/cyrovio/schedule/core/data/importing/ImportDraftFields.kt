/*
 * Constants shared by the import code: week and section limits, placeholder-course defaults and
 * note text, the top-level JSON key names written by ImportDraft.toMap, and a payload size cap.
 */
package com.cyrovio.schedule.core.data.importing

internal object ImportDraftFields {
    /**
     * Matches ImportDraft's schemaVersion default of 1.
     */
    const val SCHEMA_VERSION = 1
    const val MAX_WEEKS = 60
    /**
     * ImportDraft's totalWeeks default repeats this value as the literal 22.
     */
    const val DEFAULT_TOTAL_WEEKS = 22
    const val MAX_SECTIONS = 30

    const val PLACEHOLDER_NOTE = "AI 占位课程：原始数据没有明确上课星期/节次/周次，请手动修改。"
    const val PLACEHOLDER_DAY = 7
    const val PLACEHOLDER_WEEK = 1
    const val PLACEHOLDER_SECTION = 1

    const val KEY_SCHEMA_VERSION = "schemaVersion"
    const val KEY_SOURCE = "source"
    const val KEY_TOTAL_WEEKS = "totalWeeks"
    const val KEY_SEMESTER_START = "semesterStart"
    const val KEY_TERM = "term"
    const val KEY_PERIODS = "periods"
    const val KEY_COURSES = "courses"
    const val KEY_WARNINGS = "warnings"

    /**
     * 262_144 bytes is 256 × 1024, that is 256 KiB.
     */
    const val MAX_PAYLOAD_BYTES = 262_144
    const val INCOMPLETE_SUFFIX = "未采用未完成的课程数据"
}
