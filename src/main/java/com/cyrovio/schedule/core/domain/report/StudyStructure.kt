/*
 * Groups minutes into three slice lists with a shared total and picks the largest part slice.
 */
package com.cyrovio.schedule.core.domain.report

/** 学习结构拆解：按课程性质 / 星期 / 课程的分布。 */
data class StudyStructure(
    val parts: List<StructureSlice>,
    val weekdays: List<StructureSlice>,
    val courses: List<StructureSlice>,
    val totalMinutes: Int,
) {
    /**
     * Null when parts is empty; on tied minutes the first slice wins.
     */
    val topPart: StructureSlice? get() = parts.maxByOrNull { it.minutes }
}
