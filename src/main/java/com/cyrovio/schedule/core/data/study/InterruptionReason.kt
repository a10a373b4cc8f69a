/*
 * Fixed set of interruption causes, each with a Chinese display label.
 */
package com.cyrovio.schedule.core.data.study

/** 打断原因标签。 */
enum class InterruptionReason(val label: String) {
    PHONE("手机打扰"),
    DISTRACTION("走神"),
    TIRED("疲劳"),
    EMERGENCY("临时事务"),
    NOISE("环境干扰"),
    OTHER("其他"),
}
