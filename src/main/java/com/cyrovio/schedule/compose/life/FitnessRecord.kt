/*
 * Holds one fitness test result and exposes each metric as a Double chosen by kind.
 */
package com.cyrovio.schedule.compose.life

/** 一次体测记录 */
data class FitnessRecord(
    /** 体测日期(yyyy-MM-dd) */
    val date: String,
    val heightCm: Double,
    val weightKg: Double,
    val bmi: Double,
    /** 肺活量 毫升 */
    val vitalCapacity: Int,
    /** 引体向上 次 */
    val pullUp: Int,
    /** 坐位体前屈 厘米 */
    val sitAndReach: Double,
    /** 总成绩 */
    val score: Int = 0,
    val grade: String = ""
) {
    /**
     * The exhaustive when maps each kind to its field and widens the Int counts, so adding an enum
     * constant needs a new branch here.
     */
    fun valueOf(kind: FitnessMetricKind): Double = when (kind) {
        FitnessMetricKind.BMI -> bmi
        FitnessMetricKind.VITAL_CAPACITY -> vitalCapacity.toDouble()
        FitnessMetricKind.PULL_UP -> pullUp.toDouble()
        FitnessMetricKind.SIT_AND_REACH -> sitAndReach
    }
}
