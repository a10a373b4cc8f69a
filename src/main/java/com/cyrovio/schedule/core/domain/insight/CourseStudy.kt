package com.cyrovio.schedule.core.domain.insight

/**
 * 单门课的负荷强度 —— 七天详单的"课程级"附加维度。
 *   回答"*哪门课*在压这周"的追问。
 */
data class CourseStudy(
    val courseId: String,
    val courseName: String,
    /** 上课会话数 */
    val sessionCount: Int,
    /** 这门课有课的周数 */
    val activeWeeks: Int,
    /** 最早有课的周次; 没有课时为 null */
    val firstWeek: Int?,
    /** 最晚有课的周次; 没有课时为 null */
    val lastWeek: Int?,
    /** 总时长(分钟) */
    val minutes: Int,
    /** 折合每周的分钟数 */
    val weeklyMinutes: Int,
    /** 有课的星期几数 */
    val weekdayCount: Int,
    /** 占课程总强度的比例 */
    val sharePercent: Double,
    /** 占比的展示文案 */
    val shareText: String,
)
