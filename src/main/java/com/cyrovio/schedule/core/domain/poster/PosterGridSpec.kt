package com.cyrovio.schedule.core.domain.poster

/**
 * 课程网格参数：显示的天数、节次范围，以及以 1080px 设计宽为基准的间距（乘以 unit 使用）。
 */
data class PosterGridSpec(
    val dayCount: Int = 7,
    val firstSection: Int = 1,
    val lastSection: Int = 12,
    /** 时间列占网格宽度的比例。 */
    val timeColumnRatio: Float = 0.085f,
    val blockGapPx: Float = 4f,
    val laneGapPx: Float = 3f,
    val minRowHeightPx: Float = 44f,
    val minBlockWidthPx: Float = 56f,
) {
    val sectionCount: Int get() = (lastSection - firstSection + 1).coerceAtLeast(0)

    /** 节次到行号（0 起）。 */
    fun rowIndex(section: Int): Int = section - firstSection

    fun normalized(): PosterGridSpec {
        val first = firstSection.coerceIn(1, 30)
        return copy(
            dayCount = dayCount.coerceIn(1, 7),
            firstSection = first,
            lastSection = lastSection.coerceIn(first, 30),
            timeColumnRatio = timeColumnRatio.coerceIn(0f, 0.22f),
            blockGapPx = blockGapPx.coerceIn(0f, 24f),
            laneGapPx = laneGapPx.coerceIn(0f, 24f),
        )
    }
}
