/*
 * Maps source section numbers to 1-based big-section indices and their clock times, where 0 or
 * null means no group covers the section. Lookups scan groups in list order, so the first matching
 * group wins.
 */
package com.cyrovio.schedule.core.domain

/** 一套大节划分方案。 */
data class BigSectionPlan(
    val groups: List<BigSectionGroup>,
) {
    val count: Int get() = groups.size

    /** 给定数据库节次序号所在大节索引（1 起）；找不到返回 0。 */
    fun groupOf(section: Int): Int =
        groups.indexOfFirst { section in it.sections }.let { if (it < 0) 0 else it + 1 }

    /**
     * Index 0, which is groupOf's miss value, and out-of-range indices give null.
     */
    fun groupAt(index: Int): BigSectionGroup? = groups.getOrNull(index - 1)

    /** 覆盖一个节次区间的大节索引范围（1 起，小的在前）。 */
    fun groupSpanOf(startSection: Int, endSection: Int): IntRange? {
        val a = groupOf(minOf(startSection, endSection))
        val b = groupOf(maxOf(startSection, endSection))
        // If either end lies outside every group, the result is null. For groups 1..2 and 3..4,
        // sections (4, 1) give 1..2.
        if (a <= 0 || b <= 0) return null
        return minOf(a, b)..maxOf(a, b)
    }

    /** 一个小节所在大节的 [起,止] 时间。 */
    fun clockOf(section: Int): Pair<String, String>? {
        val group = groupAt(groupOf(section)) ?: return null
        return group.startTime to group.endTime
    }

    companion object {
        val EMPTY = BigSectionPlan(groups = emptyList())
    }
}
