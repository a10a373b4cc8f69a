package com.cyrovio.schedule.core.domain.poster

data class PosterCircleNode(
    override val id: String,
    val centerX: Float,
    val centerY: Float,
    val radius: Float,
    val fill: Int? = null,
    val stroke: Int? = null,
    val strokeWidth: Float = 0f,
    override val alpha: Float = 1f,
) : PosterNode() {
    override val kind: PosterNodeKind
        get() = PosterNodeKind.Circle
    override val bounds: PosterBox
        get() = PosterBox(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
}
