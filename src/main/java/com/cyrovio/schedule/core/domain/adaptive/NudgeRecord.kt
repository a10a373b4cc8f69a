package com.cyrovio.schedule.core.domain.adaptive

/** 单条引导的展示状态。 */
data class NudgeRecord(
    val shownCount: Int = 0,
    val lastShownAtMillis: Long = 0L,
    val dismissed: Boolean = false
)
