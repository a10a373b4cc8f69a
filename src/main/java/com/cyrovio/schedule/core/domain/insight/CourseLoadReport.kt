package com.cyrovio.schedule.core.domain.insight

/**
 * 课程负荷报告 —— 七天详单的"课程级"附加维度,
 *   给出每门课的负荷, 以及逐课叠堂(stacking)明细。
 *
 *   它只负责承载领域结论,
 *   不依赖任何 Android API,也不持有 UI/存储状态。
 */
data class CourseLoadReport(
    /** 逐课负荷, 最重的课程排在最前 */
    val entries: List<CourseLoadEntry>,
    /** 逐课叠堂明细(两门课压同一节的每一次) */
    val stacks: List<CourseStack>,
    /** 本周课程总时长(分钟) */
    val totalWeeklyMinutes: Int,
    /** 高负载阈值 */
    val heavyThreshold: Int,
) {
    /** 被标记为高负载的课程 */
    val heavyCourses: List<CourseLoadEntry> get() = entries.filter { it.heavy }

    /** 排在最前的单门课(无课程时为 null) */
    val heaviest: CourseLoadEntry? get() = entries.firstOrNull()

    /**
     * Looks only at entries, so a report with stacks or a nonzero total still counts as empty.
     */
    val isEmpty: Boolean get() = entries.isEmpty()

    /**
     * Returns the first match in list order, so with duplicate ids the earlier entry wins; null
     * when no id matches.
     */
    fun entry(courseId: String): CourseLoadEntry? = entries.firstOrNull { it.courseId == courseId }

    /** 某门课参与的所有叠堂 */
    fun stacksOf(courseId: String): List<CourseStack> =
        stacks.filter { it.firstCourseId == courseId || it.secondCourseId == courseId }
}
