package com.cyrovio.schedule.core.domain.poster

/** 一组子节点，整体按 [alpha] 合成。 */
data class PosterGroupNode(
    override val id: String,
    override val bounds: PosterBox,
    val children: List<PosterNode>,
    override val alpha: Float = 1f,
) : PosterNode() {
    override val kind: PosterNodeKind
        get() = PosterNodeKind.Group
}
