package com.cyrovio.schedule.core.domain.report

/**
 * 一段可学习时段。
 *
 * @param weekday 星期几
 * @param startSection 起始节次
 * @param endSection 结束节次
 * @param minutes 时段长度（分钟）
 * @param score 综合评分，越高越推荐
 * @param reason 人话理由
 */
data class FreeSlot(
    val weekday: Int,
    val startSection: Int,
    val endSection: Int,
    val minutes: Int,
    val score: Int,
    val reason: String,
) {
    /**
     * A one-section slot shows a single number: sections 3 to 3 give 第3节, 3 to 5 give 第3-5节.
     */
    val sectionText: String
        get() = if (startSection == endSection) "第${startSection}节" else "第${startSection}-${endSection}节"
}
