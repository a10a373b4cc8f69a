/*
 * Answers HolidayCalendar lookups from a date-keyed map; exceptionOn reads one key, and
 * allExceptions returns the map's values.
 */
package com.cyrovio.schedule.core.domain.reminder

import java.time.LocalDate

/**
 * 基于 Map 的日历实现（按日期查询，并通过 [allExceptions] 暴露全部条目）。
 */
internal class MapHolidayCalendar(private val entries: Map<LocalDate, CalendarException>) : HolidayCalendar {
    override fun exceptionOn(date: LocalDate): CalendarException? = entries[date]

    override fun allExceptions(): Collection<CalendarException> = entries.values
}
