package com.cyrovio.schedule.core.data.academic

import kotlin.math.roundToInt

/** 一条成绩分项组成（平时/期末等）。 */
data class GradeDetailItem(
    val name: String,
    val ratio: Double,   // 权重，1 表示 100%
    val score: Double    // 该分项得分
) {
    /** 加权成绩（得分 × 权重）。 */
    val weighted: Double get() = (score * ratio).round2()
    /** 该分项权重的百分比文本，如 "40%"。 */
    val ratioText: String get() = ((ratio * 100).roundToInt()).toString() + "%"
}
