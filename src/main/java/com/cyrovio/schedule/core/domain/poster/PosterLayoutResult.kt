/*
 * Holds the output of one poster layout: its geometry, day headers, section marks and placed
 * course blocks, plus counts of hidden or omitted courses and warning text. The query methods read
 * only the block list, for hit testing, per-day listing, pairwise overlap checks and grid
 * containment.
 */
package com.cyrovio.schedule.core.domain.poster

/**
 * 一次海报布局的完整产出。
 */
data class PosterLayoutResult(
    val geometry: PosterGeometry,
    val days: List<PosterDayHeader>,
    val sections: List<PosterSectionMark>,
    val blocks: List<PosterPlacedCourse>,
    /** 被省略的课程数量。 */
    val omittedCourses: Int,
    /** 按周隐藏的课程数量。 */
    val hiddenByWeek: Int,
    /** 因周末隐藏而隐藏的课程数量。 */
    val hiddenWeekend: Int,
    /** 冲突课程块数量。 */
    val conflictBlocks: Int,
    /** 警告文案。 */
    val warnings: List<String>,
    val stats: PosterLayoutStats,
) {
    /**
     * True when no block was placed, whatever the omitted, hidden or warning counts say.
     */
    val isEmpty: Boolean get() = blocks.isEmpty()

    /** 命中测试：坐标落在哪个课程块内（poster 坐标系），无则 null。 */
    fun blockAt(x: Float, y: Float): PosterPlacedCourse? =
        blocks.firstOrNull { it.bounds.contains(x, y) }

    /** 指定星期的课程块（按起始节升序）。 */
    fun blocksForDay(dayIndex: Int): List<PosterPlacedCourse> =
        blocks.filter { it.course.day - 1 == dayIndex }.sortedBy { it.course.startSection }

    /**
     * 找出 bounds 相交的所有课程块对。
     */
    fun findOverlaps(): List<Pair<PosterPlacedCourse, PosterPlacedCourse>> {
        val overlaps = mutableListOf<Pair<PosterPlacedCourse, PosterPlacedCourse>>()
        // Each unordered pair is checked once because j starts after i, so a block is never paired
        // with itself; 4 blocks take 6 checks.
        for (i in blocks.indices) {
            for (j in i + 1 until blocks.size) {
                val a = blocks[i]
                val b = blocks[j]
                if (a.bounds.intersects(b.bounds)) overlaps += a to b
            }
        }
        return overlaps
    }

    /** 所有课程块是否都落在 [PosterGeometry.grid] 内（允许 0.5 像素容差）。 */
    fun blocksInsideGrid(): Boolean =
        blocks.all { geometry.grid.contains(it.bounds.inset(0.5f, 0.5f)) }
}
