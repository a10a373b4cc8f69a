/*
 * Attention reasons for a course, each carrying a Chinese display label.
 */
package com.cyrovio.schedule.core.domain.insight

enum class AttentionReason(val label: String) {
    LOW_RATE("出勤率偏低"),
    REPEATED_ABSENCE("旷课次数偏多"),
    RECENT_SLIP("最近连续缺勤")
}
