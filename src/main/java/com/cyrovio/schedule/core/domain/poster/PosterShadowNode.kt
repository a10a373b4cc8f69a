package com.cyrovio.schedule.core.domain.poster

/**
 * 阴影节点：对 [bounds] 绘制多层柔和阴影。
 *
 * @param id 节点唯一 id。
 * @param bounds 阴影所依附的区域。
 * @param cornerRadius 圆角半径。
 * @param color 阴影颜色 ARGB。
 * @param offsetX 阴影的 X 偏移量，单位为像素。
 * @param offsetY 阴影的 Y 偏移量，单位为像素。
 * @param spread 扩散半径，单位为像素。
 * @param layers 叠层数量。
 * @param alpha 节点整体不透明度。
 */
data class PosterShadowNode(
    override val id: String,
    override val bounds: PosterBox,
    val cornerRadius: Float,
    val color: Int,
    val offsetX: Float = 0f,
    val offsetY: Float = 8f,
    val spread: Float = 4f,
    val layers: Int = 4,
    override val alpha: Float = 1f,
) : PosterNode() {
    /**
     * The kind is fixed rather than passed in, so copy() can never produce a shadow node that
     * reports another kind.
     */
    override val kind: PosterNodeKind
        get() = PosterNodeKind.Shadow
}
