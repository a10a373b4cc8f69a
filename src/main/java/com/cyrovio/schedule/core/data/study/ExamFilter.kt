package com.cyrovio.schedule.core.data.study

/**
 * 考试列表筛选条件。
 *
 * @param course 仅保留该课程的考试；为 null 不限
 * @param types 仅保留这些类型；为空不限
 * @param keyword 搜索关键词；为空白不限
 * @param onlyUpcoming 是否只看尚未开始的考试
 * @param onlyConflicts 是否只看存在时间冲突的考试
 */
data class ExamFilter(
    val course: String? = null,
    val types: Set<ExamType> = emptySet(),
    val keyword: String = "",
    val onlyUpcoming: Boolean = false,
    val onlyConflicts: Boolean = false
) {
    /**
     * True only when no condition narrows the list; a whitespace-only keyword counts as no
     * keyword.
     */
    val isEmpty: Boolean
        get() = course == null && types.isEmpty() && keyword.isBlank() && !onlyUpcoming && !onlyConflicts
}
