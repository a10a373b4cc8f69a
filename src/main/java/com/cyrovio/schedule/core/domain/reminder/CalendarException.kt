package com.cyrovio.schedule.core.domain.reminder

import java.time.LocalDate

/**
 * 日历例外：一个具体日期在作息上的一次例外。
 *
 * 无条目的日期在 [HolidayCalendar] 上一律视为正常上课。
 */
data class CalendarException(
    /** 这一天 */
    val date: LocalDate,
    /** 这一天是节假日（不上课）。 */
    val holiday: Boolean = false,
    /** 补课归属日：若这天要补课，记录"补的是哪一天的课"。 */
    val makeupSource: LocalDate? = null,
)
