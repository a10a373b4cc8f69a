/*
 * Models a day of fixed-length periods separated by fixed breaks, starting at firstPeriodMinute,
 * and converts between period numbers, period counts and minute spans. The labels turn startMinute
 * and endMinute results into HH:MM text through clock.
 */
package com.cyrovio.schedule.core.data.social

/** 作息配置：决定每节课的起止时间，并给出"分钟↔节数"的换算。 */
data class PeriodConfig(
    val periodsPerDay: Int = 12,
    val periodMinutes: Int = 45,
    /** 节间休息时长（分钟）。 */
    val breakMinutes: Int = 10,
    /** 一天第一节开始的时刻，按"距 0:00 的分钟数"表示，默认 8:00。 */
    val firstPeriodMinute: Int = 480,
    val daysPerWeek: Int = 7,
) {
    /** 每天节数，限制在 1..24 之间。 */
    val safePeriods: Int get() = periodsPerDay.coerceIn(1, 24)

    /** 第 n 节开始的时刻（距 0:00 的分钟数）。period 为 1 起始。 */
    fun startMinute(period: Int): Int {
        // Periods below 1 are treated as period 1. With defaults, period 3 starts at 480 + 2*55 =
        // 590, i.e. 09:50.
        val i = (period - 1).coerceAtLeast(0)
        return firstPeriodMinute + i * (periodMinutes + breakMinutes)
    }

    /** 第 n 节结束的时刻。 */
    fun endMinute(period: Int): Int = startMinute(period) + periodMinutes

    /** 把"占了这么多节"换成大致需要多少分钟（含节间休息）。 */
    fun minutesFor(periodCount: Int): Int {
        val p = periodCount.coerceAtLeast(0)
        if (p == 0) return 0
        // Breaks fall only between periods, so 3 periods take 3*45 + 2*10 = 155 minutes.
        return p * periodMinutes + (p - 1) * breakMinutes
    }

    /** 一段 minutes 分钟大致占几节。 */
    fun periodsFor(minutes: Int): Int {
        if (minutes <= 0) return 1
        // Adding one break reverses minutesFor: 100 minutes gives ceil(110/55) = 2, 101 gives 3.
        return kotlin.math.ceil((minutes.toDouble() + breakMinutes) / (periodMinutes + breakMinutes))
            .toInt().coerceAtLeast(1)
    }

    fun clock(minuteOfDay: Int): String {
        // The value is clamped to one day, so minutes past midnight print as 24:00 instead of
        // wrapping.
        val v = minuteOfDay.coerceIn(0, 24 * 60)
        val h = v / 60; val m = v % 60
        return h.toString().padStart(2, '0') + ":" + m.toString().padStart(2, '0')
    }

    /** 把第 [startPeriod]..[endPeriod] 节的整体起止时间拼成 "08:00–09:30" 样文本。 */
    fun periodRangeLabel(startPeriod: Int, endPeriod: Int): String =
        "${clock(startMinute(startPeriod))}–${clock(endMinute(endPeriod))}"

    /** 单节时间文本，例如 "08:00–08:45"。 */
    fun periodLabel(period: Int): String =
        "${clock(startMinute(period))}–${clock(endMinute(period))}"
}
