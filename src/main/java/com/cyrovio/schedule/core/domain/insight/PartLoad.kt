package com.cyrovio.schedule.core.domain.insight

import com.cyrovio.schedule.core.domain.DayPart

/** 某时段的课数与总分钟数。 */
data class PartLoad(
    val part: DayPart,
    val classCount: Int,
    val minutes: Int
)
