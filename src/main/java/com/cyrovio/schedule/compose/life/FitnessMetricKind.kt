/*
 * Lists fitness test metrics with a display label, a unit, and whether higher values rank better.
 */
package com.cyrovio.schedule.compose.life

/** 体测指标 */
enum class FitnessMetricKind(val label: String, val unit: String, val higherIsBetter: Boolean) {
    BMI("BMI", "", true),
    VITAL_CAPACITY("肺活量", "毫升", true),
    PULL_UP("引体向上", "次", true),
    SIT_AND_REACH("坐位体前屈", "厘米", true)
}
