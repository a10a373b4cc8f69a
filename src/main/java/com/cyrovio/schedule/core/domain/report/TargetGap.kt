package com.cyrovio.schedule.core.domain.report

/** 目标达成差距：实际值与目标值的偏差。 */
data class TargetGap(
    val key: String,
    val label: String,
    val target: Double,
    val actual: Double,
    val unit: String,
    val met: Boolean,
    val gapText: String,
)
