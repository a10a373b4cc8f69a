package com.cyrovio.schedule.core.model

/** 节次时间方案（夏令时 / 冬令时）。 */
data class PeriodScheme(
    val mode: TimeMode,
    val slots: List<TimeSlot>,
)
