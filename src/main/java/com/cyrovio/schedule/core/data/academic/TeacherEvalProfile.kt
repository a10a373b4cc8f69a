/*
 * Holds one teacher's aggregated evaluation numbers and derives a percent string and a sample-size
 * reliability flag from them on each access.
 */
package com.cyrovio.schedule.core.data.academic

import kotlin.math.roundToInt

/**
 * 一位教师的评教聚合画像，只包含数字与频次。
 */
data class TeacherEvalProfile(
    val teacher: String,
    /** 涉及的评教表数量。 */
    val forms: Int,
    /** 累计问卷份数。 */
    val submissions: Int,
    /** 得分率 0.0~1.0。 */
    val scoreRate: Double,
    /** 各维度的得分率。 */
    val dimensionRates: Map<String, Double>,
    /** 表现最好 / 最差的维度。 */
    val bestDimension: String,
    val worstDimension: String,
    /** 定性标签。 */
    val tags: List<String>,
) {
    /**
     * Scales the rate by 100 and rounds to the nearest whole number, e.g. 0.876 gives "88%".
     */
    val scoreRateText: String get() = "${(scoreRate * 100).roundToInt()}%"

    /** 样本数是否足以下结论。 */
    val reliable: Boolean get() = submissions >= MIN_SAMPLES

    companion object {
        /**
         * The check is inclusive, so exactly 5 submissions already count as reliable.
         */
        const val MIN_SAMPLES = 5
    }
}
