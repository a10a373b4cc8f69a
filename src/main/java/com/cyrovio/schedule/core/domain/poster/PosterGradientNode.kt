package com.cyrovio.schedule.core.domain.poster

data class PosterGradientNode(
    override val id: String,
    override val bounds: PosterBox,
    val startColor: Int,
    val endColor: Int,
    val angleDeg: Float = 90f,
    val radial: Boolean = false,
    val cornerRadius: Float = 0f,
    override val alpha: Float = 1f,
) : PosterNode() {
    override val kind: PosterNodeKind
        get() = PosterNodeKind.Gradient
}
