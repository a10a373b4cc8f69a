/*
 * Lists the single/double week rules, each with a raw key, a label and a description, looked up by
 * key.
 */
package com.cyrovio.schedule.core.data.school

/**
 * 单双周的判定范式。
 */
enum class ParityScheme(
    val raw: String,
    val label: String,
    val desc: String,
) {
    ACADEMIC_WEEK("academicWeek", "按教学周次奇偶", "第 1 周为单周，单双周以开学后的教学周为准"),
    START_WEEK("startWeek", "按开课周奇偶", "以该门课第一次上课的那一周为单周基准"),
    CALENDAR_WEEK("calendarWeek", "按自然周奇偶", "按公历自然周的奇偶判定"),
    NONE("none", "不分单双周", "每节课每周都上"),
    ;

    companion object {
        /**
         * The match on raw is exact and case-sensitive. A null or unknown key returns null, not
         * NONE.
         */
        fun fromRaw(raw: String?): ParityScheme? = entries.firstOrNull { it.raw == raw }
    }
}
