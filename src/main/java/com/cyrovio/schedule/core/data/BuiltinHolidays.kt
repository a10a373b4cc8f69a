/*
 * Holds a built-in fallback table of holiday ranges and make-up class days as ISO date strings,
 * and expands it into per-day HolidayStore entries sorted by date. Covered years come from the
 * range start dates only.
 */
package com.cyrovio.schedule.core.data

import java.time.LocalDate

/**
 * 内置节假日兜底数据。
 */
object BuiltinHolidays {
    // Triple(start, end, name)：起止日期及放假名称
    val HOLIDAY_RANGES = listOf(
        Triple("2026-01-01", "2026-01-03", "元旦"),
        Triple("2026-02-15", "2026-02-23", "春节"),
        Triple("2026-04-04", "2026-04-06", "清明节"),
        Triple("2026-05-01", "2026-05-05", "劳动节"),
        Triple("2026-06-19", "2026-06-21", "端午节"),
        Triple("2026-09-25", "2026-09-27", "中秋节"),
        Triple("2026-10-01", "2026-10-07", "国庆节")
    )

    /** 补课日：Triple(date, makeUpFor, name)，date 当天补 makeUpFor 那天的课 */
    val MAKEUP_DAYS = listOf(
        Triple("2026-01-04", "2026-01-02", "元旦调休"),
        Triple("2026-02-14", "2026-02-13", "春节调休"),
        Triple("2026-02-28", "2026-02-27", "春节调休"),
        Triple("2026-05-09", "2026-05-08", "劳动节调休"),
        Triple("2026-09-20", "2026-09-18", "国庆节调休"),
        Triple("2026-10-10", "2026-10-09", "国庆节调休")
    )

    // 内置数据覆盖的年份集合
    private val coveredYears: Set<Int> = HOLIDAY_RANGES
        .mapNotNull { (start, _, _) -> runCatching { LocalDate.parse(start).year }.getOrNull() }
        .toSet()

    /** 展开为逐日的 HolidayEntry 列表：假期每天一条，补课日一条 MAKEUP_CLASS，按日期排序 */
    fun allEntries(): List<HolidayStore.HolidayEntry> {
        val entries = mutableListOf<HolidayStore.HolidayEntry>()
        for ((start, end, name) in HOLIDAY_RANGES) {
            // A date that fails to parse skips the whole range instead of throwing.
            var cursor = runCatching { LocalDate.parse(start) }.getOrNull() ?: continue
            val endDate = runCatching { LocalDate.parse(end) }.getOrNull() ?: continue
            // Both ends are inclusive, so 2026-02-15 to 2026-02-23 yields nine HOLIDAY entries.
            while (!cursor.isAfter(endDate)) {
                entries += HolidayStore.HolidayEntry(cursor.toString(), name, HolidayStore.Type.HOLIDAY)
                cursor = cursor.plusDays(1)
            }
        }
        for ((date, makeUpFor, name) in MAKEUP_DAYS) {
            // A make-up day is kept only when both its own date and the date it stands in for
            // parse.
            if (runCatching { LocalDate.parse(date) }.getOrNull() == null ||
                runCatching { LocalDate.parse(makeUpFor) }.getOrNull() == null) continue
            entries += HolidayStore.HolidayEntry(date, name, HolidayStore.Type.MAKEUP_CLASS, makeUpFor)
        }
        // Dates are ISO strings, so sorting them as text is chronological, and holidays and
        // make-up days interleave by date.
        return entries.sortedBy { it.date }
    }

    /**
     * With the current table this is just 2026, since every range starts in that year.
     */
    fun getCoveredYears(): Set<Int> = coveredYears
}
