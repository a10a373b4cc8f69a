/*
 * Checks a spec's layout arithmetic without throwing. Each check resolves the canvas from the spec
 * itself, so callers pass only the spec.
 */
package com.cyrovio.schedule.core.domain.poster

/**
 * 留白与内容区数学自检（纯函数）。
 *
 * 可调用 [contentFits] 校验“留白+内容”数学是否自洽
 * （例如 safeArea 过大导致内容区非正）。不抛异常，由调用方决定如何处理。
 */
object PosterSpecCheck {
    /** 内容区是否有限、宽高为正，且落在画布内。 */
    fun contentFits(spec: PosterSpec): Boolean {
        val canvas = spec.resolve()
        // contentFits is stricter than safeAreaWithinCanvas: it also rejects non-finite edges and
        // content that extends past the canvas.
        val c = spec.contentBox(canvas)
        return c.isFinite && c.width > 0 && c.height > 0 &&
            c.left >= 0f && c.top >= 0f && c.right <= canvas.widthPx && c.bottom <= canvas.heightPx
    }

    /** 各带比例之和（周条隐藏时不计入周条比例）。 */
    fun bandSum(spec: PosterSpec): Float =
        spec.headerRatio + spec.footerRatio + (if (spec.showWeekStrip) spec.weekStripRatio else 0f) + spec.dayHeaderRatio

    /** margin + safeArea 内边距须小于画布尺寸。 */
    fun safeAreaWithinCanvas(spec: PosterSpec): Boolean {
        val canvas = spec.resolve()
        val c = spec.contentBox(canvas)
        return c.width > 0 && c.height > 0
    }
}
