/*
 * Shared helpers that turn checklists and fractions into 0..1 values and percent text.
 */
package com.cyrovio.schedule.core.data.study

import kotlin.math.round

/** 关键步骤的完成占比（0..1）。空列表视为 0。 */
fun List<StudyCheckItem>.checkFraction(): Float {
    // Returning early avoids dividing by zero.
    if (isEmpty()) return 0f
    val done = count { it.done }
    // For example, 2 of 5 items done gives 0.4.
    return done.toFloat() / size.toFloat()
}

/** 把 0..1 的占比转成单位浮点（限制在 0..1）。 */
fun studyFraction(value: Double): Float = value.toFloat().coerceIn(0f, 1f)

/** 把 0..1 占比转成整数百分比字符串（如 0.82 → "82%"）。 */
fun studyPercentText(fraction: Double): String = "${round(fraction * 100).toInt()}%"
