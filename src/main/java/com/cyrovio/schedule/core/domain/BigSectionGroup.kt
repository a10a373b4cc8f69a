package com.cyrovio.schedule.core.domain

import kotlin.ranges.IntRange

/**
 * 一个大节：包含数据库小节序号区间与代表上下课时间。
 */
data class BigSectionGroup(
    val sections: IntRange,
    val startTime: String,
    val endTime: String,
)
