package com.cyrovio.schedule.core.data.study

import kotlin.math.roundToInt

/**
 * 成绩估算结果。
 * @param low 估算区间下界。
 * @param expected 期望值。
 * @param high 估算区间上界。
 * @param confidence 置信度。
 * @param basis 估算依据描述。
 */
data class ScoreEstimate(
    val low: Double,
    val expected: Double,
    val high: Double,
    val confidence: Float,
    val basis: List<String>,
) {
    /**
     * Each value rounds to the nearest integer, halves upward (72.5 → 73); NaN throws.
     */
    fun describe(): String =
        "${low.roundToInt()} ~ ${high.roundToInt()} 分（期望 ${expected.roundToInt()}）"
}
