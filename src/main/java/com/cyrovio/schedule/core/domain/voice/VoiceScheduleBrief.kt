/*
 * Builds spoken-friendly text: durations as minutes or hours, and the dated brief title.
 */
package com.cyrovio.schedule.core.domain.voice

import java.time.LocalDate

/** 把分钟数口语化（满 60 分钟按小时说，避免"60分钟"这种播报）。 */
fun minutesLabel(minutes: Int): String = when {
    // Zero or negative minutes read as immediate.
    minutes <= 0 -> "马上"
    minutes < 60 -> "$minutes 分钟"
    minutes == 60 -> "1 小时"
    else -> {
        val m = minutes % 60
        // For example, 90 gives 1 小时 30 分钟, and 120 gives 2 小时.
        if (m == 0) "${minutes / 60} 小时" else "${minutes / 60} 小时 $m 分钟"
    }
}

/** 课表播报的标题：「M月d日 · 范围名」 */
fun briefDateTitle(date: LocalDate, scope: BriefScope): String =
    "${date.monthValue}月${date.dayOfMonth}日 · ${scope.label}"
