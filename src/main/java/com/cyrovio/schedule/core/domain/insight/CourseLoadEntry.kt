package com.cyrovio.schedule.core.domain.insight

/**
 * 单门课程的"压力画像"——把时长、连堵节数、分块情况放到同一把尺子里。
 */
data class CourseLoadEntry(
    val courseId: String,
    val courseName: String,
    /** 全学期累计分钟。 */
    val minutes: Int,
    /** 平均每周分钟。 */
    val weeklyMinutes: Int,
    /** 有课的周数。 */
    val activeWeeks: Int,
    /**
     * **单次堵塞的最长节次数**(一坨连着上的 section 总数)。
     * `=1` 代表这门课每次只上单节;`=3` 就是三节连堵一次。
     */
    val maxBlockSpan: Int,
    /**
     * **一周里"被断成几块"的次数**(同一天内接续的节次算一块),取块数最多的那一周。
     */
    val blocksPerWeek: Int,
    /** 一周里最多有几天上这门课。 */
    val meetingDaysPerWeek: Int,
    /** 综合压力分,[CourseLoad.scoreOf] 算完的整数。同分按 [weeklyMinutes] 再排一次。 */
    val score: Int,
    /** 是否达到重压课门槛 [CourseLoad.HEAVY_SCORE]。 */
    val heavy: Boolean,
    /** 占比文案。 */
    val shareText: String,
)
