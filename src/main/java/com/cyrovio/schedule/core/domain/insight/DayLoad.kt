package com.cyrovio.schedule.core.domain.insight

/**
 * 单日负荷 —— 纯数据记录. classCount 是当日的课程数,
 *   minutes 是当日的总分钟.
 */
data class DayLoad(
    /** 周几 */
    val weekday: Int,
    /** 当日课程数 */
    val classCount: Int,
    /** 当日总分钟 */
    val minutes: Int,
)
