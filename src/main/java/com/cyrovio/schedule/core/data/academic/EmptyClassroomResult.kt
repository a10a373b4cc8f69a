/*
 * Holds one empty-classroom query result and offers views of its rooms: filtering by multimedia or
 * minimum capacity, or sorting by capacity, each returning a new list.
 */
package com.cyrovio.schedule.core.data.academic

/** 一次空教室查询结果：某天某节空着的教室。 */
data class EmptyClassroomResult(
    val rooms: List<EmptyClassroom> = emptyList(),
    val weekday: Int = 1,
    val section: Int = 1,
    val totalSections: Int = 12,
    val warnings: List<String> = emptyList(),
    val error: String? = null
) {
    /**
     * True when no rooms matched, even if an error is set.
     */
    val isEmpty: Boolean get() = rooms.isEmpty()
    /** 带多媒体的教室。 */
    fun withMultimedia(): List<EmptyClassroom> = rooms.filter { it.multimedia }
    /** 容量不小于 [min] 的教室。 */
    fun atLeast(min: Int): List<EmptyClassroom> = rooms.filter { it.capacity >= min }
    /** 按容量从大到小排序。 */
    fun byCapacityDesc(): List<EmptyClassroom> = rooms.sortedByDescending { it.capacity }
}
