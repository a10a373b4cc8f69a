/*
 * Answers per-date questions about holidays and makeup days. An implementation only has to supply
 * exceptionOn. isHoliday and makeupFor are built on exceptionOn, while makeupTargetFor searches
 * allExceptions, which is empty by default, so a calendar made from a lambda never finds a makeup
 * target. The of factory merges entries by date into a MapHolidayCalendar, or returns NONE when no
 * entry is left.
 */
package com.cyrovio.schedule.core.domain.reminder

import java.time.LocalDate

/**
 * 假期例外日历——用于 [HolidayPolicy] 决策的只读查询接口。
 *
 * 安全降级：无 [CalendarException] 条目的日期一律视为正常上课日。
 */
fun interface HolidayCalendar {
    fun exceptionOn(date: LocalDate): CalendarException?

    /**
     * 已注册的全部例外条目。
     * 默认空集合，实现类可按需覆写。
     */
    fun allExceptions(): Collection<CalendarException> = emptyList()

    /** 这一天已注册为节假日（[CalendarException.holiday]=true）→ 不上课。 */
    fun isHoliday(date: LocalDate): Boolean = exceptionOn(date)?.holiday == true

    /** 这一天计划要补的课归哪一天（无则 null）。 */
    fun makeupFor(date: LocalDate): LocalDate? {
        val sourceDate = exceptionOn(date)?.makeupSource
        // A makeup source equal to the day itself means no makeup, so null is returned. An
        // exception on Mar 5 whose source is Mar 5 gives null.
        return if (sourceDate != date) {
            sourceDate
        } else {
            null
        }
    }

    /** 以 [sourceDate] 为补课源的那一天（无则 null）。 */
    fun makeupTargetFor(sourceDate: LocalDate): LocalDate? = allExceptions().firstOrNull { it.makeupSource == sourceDate }?.date

    companion object {
        /** 空日历：无任何例外 → 所有日期正常上课（安全降级基线）。 */
        val NONE: HolidayCalendar = HolidayCalendar { null }

        /**
         * 由一组条目构造。同一日期多条合并：holiday 取 OR；非节假日时 makeupSource 取后者，
         * 后者无有效值则沿用前者，节假日不保留 makeupSource。无任何例外时返回 [NONE]。
         */
        fun of(entries: Iterable<CalendarException>): HolidayCalendar {
            // LinkedHashMap keeps the order in which dates first appear, so the firstOrNull search
            // in makeupTargetFor follows entry order.
            val map = LinkedHashMap<LocalDate, CalendarException>()
            for (e in entries) {
                val prev = map[e.date]
                val holiday = e.holiday || prev?.holiday == true
                // For D with source S followed by D as a holiday, the result is a holiday with no
                // source. For D with source S1 followed by D with source D, the self-reference is
                // dropped and S1 is kept.
                val makeup = if (holiday) null else (e.makeupSource?.takeIf { it != e.date } ?: prev?.makeupSource)
                // This skip is reached only when the date has no earlier stored entry, so the date
                // stays unregistered.
                if (!holiday && makeup == null) continue
                map[e.date] = CalendarException(e.date, holiday, makeup)
            }
            if (map.isEmpty()) return NONE
            return MapHolidayCalendar(map)
        }

        /** 便捷：vararg 形式重载。 */
        fun of(vararg entries: CalendarException): HolidayCalendar = of(entries.asIterable())
    }
}
