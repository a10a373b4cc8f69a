package com.cyrovio.schedule.core.domain.reminder

import java.time.LocalDate

private const val MAX_MONTH_BLOCKS = 240000L
private const val MAX_SEMESTER_WEEKS = 520
private const val MAX_WEEK_BLOCKS = 100000L

/** 节假日触发点顺延时向后探找空闲日的天数上限。 */
const val SHIFT_HORIZON_DAYS = 7

/** [HolidayPolicy] 的默认值。 */
val DEFAULT_HOLIDAY_POLICY: HolidayPolicy = HolidayPolicy.SKIP

/**
 * 从 [date] 次日起最多探找 [SHIFT_HORIZON_DAYS] 天，返回首个非节假日且不在 [used] 中的日期；
 * 找不到则返回 null。
 */
internal fun shiftedDay(date: LocalDate, calendar: HolidayCalendar, used: Set<LocalDate>): LocalDate? {
    // Probing starts the day after, so date itself is never returned; only days date+1 through
    // date+7 are checked.
    var day = date.plusDays(1)
    repeat(SHIFT_HORIZON_DAYS) {
        if (!calendar.isHoliday(day) && day !in used) return day
        day = day.plusDays(1)
    }
    return null
}
