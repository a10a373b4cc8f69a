package com.cyrovio.schedule.core.domain.poster

/** 单行文字；[baselineY] 为基线，水平锚点由 [align] 取行框左缘、中线或右缘。 */
data class PosterTextNode(
    override val id: String,
    override val bounds: PosterBox,
    val text: String,
    val sizePx: Float,
    val weight: PosterWeight,
    val family: PosterFontFamily,
    val color: Int,
    val baselineY: Float,
    val align: PosterTextAlign,
    val letterSpacingEm: Float = 0f,
    val italic: Boolean = false,
    val rotationDeg: Float = 0f,
    override val alpha: Float = 1f,
) : PosterNode() {
    override val kind: PosterNodeKind
        get() = PosterNodeKind.Text

    val anchorX: Float
        get() = when (align) {
            PosterTextAlign.Start -> bounds.left
            PosterTextAlign.Center -> bounds.centerX
            PosterTextAlign.End -> bounds.right
        }

    override fun asText(): PosterTextNode = this
}
