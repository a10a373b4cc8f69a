/*
 * Lists fitness test items with display label, unit text and comparison direction.
 */
package com.cyrovio.schedule.core.data.campus

/**
 * 体测项
 */
enum class FitnessItem(val label: String, val unit: String, val higherIsBetter: Boolean) {
    BMI("BMI", "", true),
    VITAL_CAPACITY("肺活量", "毫升", true),
    PULL_UP("引体向上", "次", true),
    SIT_AND_REACH("坐位体前屈", "厘米", true),
    /**
     * Timed runs set higherIsBetter to false, so FitnessStandard treats smaller values as better.
     */
    RUN_50M("50 米跑", "秒", false),
    RUN_800M("800 米跑", "分秒", false),
    RUN_1000M("1000 米跑", "分秒", false)
}
