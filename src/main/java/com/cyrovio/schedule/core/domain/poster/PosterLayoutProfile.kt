package com.cyrovio.schedule.core.domain.poster

/**
 * 模板对版式求解器的调节：各带倍率与下限（1080px 设计基准，乘 unit 使用）、间距与字号倍率。
 */
data class PosterLayoutProfile(
    val headerScale: Float = 1f,
    val footerScale: Float = 1f,
    val weekStripScale: Float = 1f,
    val dayHeaderScale: Float = 1f,
    val minHeaderPx: Float = 150f,
    val minFooterPx: Float = 44f,
    val minWeekStripPx: Float = 40f,
    val minDayHeaderPx: Float = 52f,
    val timeColumnScale: Float = 1f,
    val blockGapScale: Float = 1f,
    val laneGapScale: Float = 1f,
    val paddingScale: Float = 1f,
    val fontScale: Float = 1f,
    val titleMaxLines: Int = 2,
) {
    fun normalized(): PosterLayoutProfile = copy(
        headerScale = headerScale.coerceIn(0.3f, 2f),
        footerScale = footerScale.coerceIn(0.3f, 2f),
        weekStripScale = weekStripScale.coerceIn(0.3f, 2f),
        dayHeaderScale = dayHeaderScale.coerceIn(0.5f, 2f),
        minHeaderPx = minHeaderPx.coerceAtLeast(0f),
        minFooterPx = minFooterPx.coerceAtLeast(0f),
        minWeekStripPx = minWeekStripPx.coerceAtLeast(0f),
        minDayHeaderPx = minDayHeaderPx.coerceAtLeast(0f),
        timeColumnScale = timeColumnScale.coerceIn(0f, 2f),
        blockGapScale = blockGapScale.coerceIn(0f, 3f),
        laneGapScale = laneGapScale.coerceIn(0f, 3f),
        paddingScale = paddingScale.coerceIn(0.4f, 2f),
        fontScale = fontScale.coerceIn(0.6f, 1.6f),
        titleMaxLines = titleMaxLines.coerceIn(1, 3),
    )
}
