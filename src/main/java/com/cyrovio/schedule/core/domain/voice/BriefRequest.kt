/*
 * Bundles the input for building a brief, and every field has a default, so callers pass only what
 * differs. The date default is the system date at construction, and the minute default is 480,
 * which is 08:00.
 */
package com.cyrovio.schedule.core.domain.voice

import java.time.DayOfWeek
import java.time.LocalDate

/** 入参。 */
data class BriefRequest(
    val scope: BriefScope = BriefScope.Today,
    val date: LocalDate = LocalDate.now(),
    /** 当前分钟偏移（0..1439）。 */
    val nowMinuteOfDay: Int = 8 * 60,
    val courses: List<BriefCourse> = emptyList(),
    val tasks: List<BriefTask> = emptyList(),
    val exams: List<BriefExam> = emptyList(),
    val tone: BriefTone = BriefTone.Balanced,
    /** 是否包含明日预告。 */
    val includeTomorrowPreview: Boolean = true,
    /** 明日课程（用于明日预告）。 */
    val tomorrowCourses: List<BriefCourse> = emptyList(),
    val maxHighlights: Int = 5,
    val address: String = "",
    /** 脚本选项。 */
    val scriptOptions: ScriptOptions = ScriptOptions.Default
) {
    /**
     * Maps the date's weekday to a Chinese short label; the when covers all seven DayOfWeek
     * values, so it needs no else branch.
     */
    val weekdayLabel: String
        get() = when (date.dayOfWeek) {
            DayOfWeek.MONDAY -> "周一"
            DayOfWeek.TUESDAY -> "周二"
            DayOfWeek.WEDNESDAY -> "周三"
            DayOfWeek.THURSDAY -> "周四"
            DayOfWeek.FRIDAY -> "周五"
            DayOfWeek.SATURDAY -> "周六"
            DayOfWeek.SUNDAY -> "周日"
        }
}
