/*
 * Models a straight poster line segment with stroke color, width, dash pattern and cap.
 */
package com.cyrovio.schedule.core.domain.poster

import kotlin.math.max
import kotlin.math.min

data class PosterLineNode(
    override val id: String,
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val color: Int,
    val width: Float = 1f,
    val dash: List<Float> = emptyList(),
    val cap: PosterLineCap = PosterLineCap.Butt,
    override val alpha: Float = 1f,
) : PosterNode() {
    override val kind: PosterNodeKind
        get() = PosterNodeKind.Line
    /**
     * Per-axis min and max make the box independent of endpoint order: (10,5) to (2,8) yields
     * 2,5,10,8.
     */
    override val bounds: PosterBox
        get() = PosterBox(min(x1, x2), min(y1, y2), max(x1, x2), max(y1, y2))
}
