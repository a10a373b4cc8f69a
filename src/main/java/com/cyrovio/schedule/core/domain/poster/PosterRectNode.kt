package com.cyrovio.schedule.core.domain.poster

data class PosterRectNode(
    override val id: String,
    override val bounds: PosterBox,
    val fill: Int? = null,
    val stroke: Int? = null,
    val strokeWidth: Float = 0f,
    val cornerRadius: Float = 0f,
    val dash: List<Float> = emptyList(),
    val rotationDeg: Float = 0f,
    override val alpha: Float = 1f,
) : PosterNode()
