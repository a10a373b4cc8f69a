/*
 * Collects poster drawing nodes for a canvas of the given width and height. Each shape method
 * builds one node, gives it an id made of its key plus a counter shared by all node kinds, appends
 * it to nodes and returns it. As a result, nodes holds every created node in the order the methods
 * were called.
 */
package com.cyrovio.schedule.core.domain.poster

/** 节点构建器。 */
class NodeBuilder(val width: Int, val height: Int) {
    /**
     * Public and mutable; every node made through this builder is appended here in creation order.
     */
    val nodes = mutableListOf<PosterNode>()
    /**
     * Counts every node created. It starts at 0 and is incremented before use, so ids number from
     * 1 across all kinds, e.g. rect_1 then circle_2.
     */
    var sequence = 0
        private set

    /** 生成形如 "prefix_序号" 的节点 id。 */
    private fun id(prefix: String) = "${prefix}_${++sequence}"

    /**
     * The key only sets the id prefix. Reusing a key still gives distinct ids because the counter
     * is shared.
     */
    fun rect(
        bounds: PosterBox,
        fill: Int? = null,
        stroke: Int? = null,
        strokeWidth: Float = 0f,
        cornerRadius: Float = 0f,
        dash: List<Float> = emptyList(),
        rotationDeg: Float = 0f,
        alpha: Float = 1f,
        key: String = "rect",
    ): PosterRectNode = PosterRectNode(id(key), bounds, fill, stroke, strokeWidth, cornerRadius, dash, rotationDeg, alpha)
        .also { nodes += it }

    fun circle(
        centerX: Float, centerY: Float, radius: Float,
        fill: Int? = null, stroke: Int? = null, strokeWidth: Float = 0f,
        alpha: Float = 1f, key: String = "circle",
    ): PosterCircleNode = PosterCircleNode(id(key), centerX, centerY, radius, fill, stroke, strokeWidth, alpha)
        .also { nodes += it }

    fun line(
        x1: Float, y1: Float, x2: Float, y2: Float, color: Int, widthPx: Float = 1f,
        dash: List<Float> = emptyList(), cap: PosterLineCap = PosterLineCap.Butt,
        alpha: Float = 1f, key: String = "line",
    ): PosterLineNode = PosterLineNode(id(key), x1, y1, x2, y2, color, widthPx, dash, cap, alpha)
        .also { nodes += it }

    fun text(
        bounds: PosterBox, text: String, sizePx: Float,
        weight: PosterWeight, family: PosterFontFamily, color: Int,
        baselineY: Float, align: PosterTextAlign,
        letterSpacingEm: Float = 0f, italic: Boolean = false, rotationDeg: Float = 0f,
        alpha: Float = 1f, key: String = "text",
    ): PosterTextNode = PosterTextNode(
        id(key), bounds, text, sizePx, weight, family, color, baselineY, align,
        letterSpacingEm, italic, rotationDeg, alpha,
    ).also { nodes += it }

    fun gradient(
        bounds: PosterBox, startColor: Int, endColor: Int, angleDeg: Float = 90f,
        radial: Boolean = false, cornerRadius: Float = 0f,
        alpha: Float = 1f, key: String = "gradient",
    ): PosterGradientNode = PosterGradientNode(id(key), bounds, startColor, endColor, angleDeg, radial, cornerRadius, alpha)
        .also { nodes += it }

    /**
     * Defaults are offsetY 8, blur 4 and 4 layers. All values are passed to the node as given.
     */
    fun shadow(
        bounds: PosterBox, radius: Float, color: Int,
        offsetX: Float = 0f, offsetY: Float = 8f, blur: Float = 4f,
        layers: Int = 4, alpha: Float = 1f, key: String = "shadow",
    ): PosterShadowNode = PosterShadowNode(
        id(key), bounds, radius, color, offsetX, offsetY, blur, layers, alpha,
    ).also { nodes += it }
}
