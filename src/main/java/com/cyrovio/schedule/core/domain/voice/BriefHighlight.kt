package com.cyrovio.schedule.core.domain.voice

/**
 * 一条提炼后的亮点。
 *
 * @property kind 类型
 * @property text 亮点文本
 * @property priority 数字越小越重要
 * @property relatedId 关联 course/task/exam id
 */
data class BriefHighlight(
    val kind: BriefHighlightKind,
    val text: String,
    val priority: Int = 5,
    val relatedId: String? = null
) {
    /** 是否为紧急亮点（非常优先）。 */
    val isUrgent: Boolean get() = priority <= 2
}
