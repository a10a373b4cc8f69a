/*
 * Top-level helpers that turn weekday numbers, section spans, week lists and numeric values into
 * the Chinese display strings used by issue descriptions such as NoActiveWeeks.describe.
 */
package com.cyrovio.schedule.core.domain.planning

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Days outside 1..7 fall back to the raw number, so 9 gives 星期9.
 */
fun weekdayLabel(day: Int): String = when (day) {
    1 -> "周一"
    2 -> "周二"
    3 -> "周三"
    4 -> "周四"
    5 -> "周五"
    6 -> "周六"
    7 -> "周日"
    else -> "星期$day"
}

/**
 * Reversed input is accepted, so (4, 3) and (3, 4) both give 第3-4节.
 */
fun sectionLabel(startSection: Int, endSection: Int): String {
    val min = min(startSection, endSection)
    val max = max(startSection, endSection)
    return if (min == max) "第${min}节" else "第${min}-${max}节"
}

/** 周数展示：连续区间、单/双周或逐个列出，分别给出不同表述。 */
fun weeksLabel(weeks: List<Int>): String {
    val sorted = weeks.filter { it >= 1 }.distinct().sorted()
    if (sorted.isEmpty()) return "无教学周"
    // A range needs at least three weeks, so [3,4] is listed as 第3,4周.
    if (sorted.size >= 3 && sorted.zipWithNext().all { (a, b) -> b == a + 1 }) {
        return "第${sorted.first()}-${sorted.last()}周"
    }
    // Runs with a step of two, such as [1,3,5], give 第1-5(单周), and the first week's parity picks 单
    // or 双.
    if (sorted.size >= 3 && sorted.zipWithNext().all { (a, b) -> b == a + 2 }) {
        val kind = if (sorted.first() % 2 == 1) "单周" else "双周"
        return "第${sorted.first()}-${sorted.last()}($kind)"
    }
    return "第${sorted.joinToString(",")}周"
}

/** 保留一位小数（Math.rint 取整，逢五取偶），整数值不带小数位；非有限值按 0 处理。 */
fun formatCredits(value: Double): String {
    val safe = if (value.isFinite()) value else 0.0
    // Take 2.25: times 10 it is 22.5, which rounds to 22, giving 2.2. A value of 3.0 prints as 3
    // because the tolerance check below finds no fraction.
    val rounded = round(safe * 10.0) / 10.0
    return if (abs(rounded - rounded.toLong()) < 1e-9) rounded.toLong().toString() else rounded.toString()
}

/** 百分比数值展示：先取一位小数再按 [formatCredits] 输出，不带 "%"；非有限值按 0 处理。 */
fun formatPercent(value: Double): String {
    val safe = if (value.isFinite()) value else 0.0
    return formatCredits(round(safe * 10.0) / 10.0)
}

/** 分数展示：先取一位小数再按 [formatCredits] 输出；非有限值按 0 处理。 */
fun formatScore(value: Double): String {
    val safe = if (value.isFinite()) value else 0.0
    return formatCredits(round(safe * 10.0) / 10.0)
}

/** "+14" / "-6" / "+0" 的带符号整数展示。 */
internal fun signed(value: Int): String = if (value >= 0) "+$value" else value.toString()
