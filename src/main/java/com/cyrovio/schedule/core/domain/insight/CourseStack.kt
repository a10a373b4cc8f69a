package com.cyrovio.schedule.core.domain.insight

/**
 * 逐课叠堂明细 —— 一次"两门课压同一教学节"的具体事件。
 *
 *   让调用方不解析文案就能定位到
 *   具体哪两门课在哪一天压堂、在哪个教学节、覆盖哪些周。
 */
data class CourseStack(
    /** 压堂所在的星期几 */
    val day: Int,
    val firstCourseId: String,
    val firstCourseName: String,
    val secondCourseId: String,
    val secondCourseName: String,
    /** 压堂教学节 */
    val meetingSection: Int,
    /** 这起压堂覆盖的周数 */
    val weeks: List<Int>,
)
