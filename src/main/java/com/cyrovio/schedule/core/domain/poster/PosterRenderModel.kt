/*
 * Holds an immutable snapshot of a rendered poster, whose nodes list gives both the paint order
 * and the source of every derived query. The aggregate counts and the canvas box are recomputed on
 * each access; nothing is cached. validate collects structural problems as messages instead of
 * throwing. textsInsideCanvas is a separate check of text bounds with a 1px tolerance. hitAt scans
 * hitRegions in list order, so when regions overlap the earlier one wins.
 */
package com.cyrovio.schedule.core.domain.poster

/**
 * 海报渲染模型：画布尺寸、底色、按绘制顺序排列的节点、热区与诊断信息。
 *
 * 坐标以画布左上角为原点，单位 px。
 */
data class PosterRenderModel(
    val widthPx: Int,
    val heightPx: Int,
    /** 画布底色 ARGB。 */
    val background: Int,
    /** 节点按绘制顺序排列。 */
    val nodes: List<PosterNode>,
    /** 高亮热区（坐标系与节点相同）。 */
    val hitRegions: List<PosterHitRegion> = emptyList(),
    /** 诊断信息，非致命。 */
    val warnings: List<String> = emptyList(),
) {
    // ── 聚合指标 ──────────────────────────────
    val nodeCount: Int get() = nodes.size
    val textCount: Int get() = nodes.count { it is PosterTextNode }
    /**
     * Only rect and circle nodes count as shapes; lines, shadows and gradients have their own
     * counters.
     */
    val shapeCount: Int get() = nodes.count { it is PosterRectNode || it is PosterCircleNode }
    val lineCount: Int get() = nodes.count { it is PosterLineNode }
    val shadowCount: Int get() = nodes.count { it is PosterShadowNode }
    val gradientCount: Int get() = nodes.count { it is PosterGradientNode }
    val canvas: PosterBox get() = PosterBox(0f, 0f, widthPx.toFloat(), heightPx.toFloat())

    fun textNodes(): List<PosterTextNode> = nodes.filterIsInstance<PosterTextNode>()

    /**
     * Ids are not guaranteed unique here, so the first match is returned; validate reports
     * duplicates.
     */
    fun nodeById(id: String): PosterNode? = nodes.firstOrNull { it.id == id }

    /** 点 (x,y) 命中的第一个热区。 */
    fun hitAt(x: Float, y: Float): PosterHitRegion? =
        hitRegions.firstOrNull { it.bounds.contains(x, y) }

    /** 绘制操作粗数：组按子节点数、阴影按层数（至少 1），其余各计 1。 */
    fun paintOps(): Int = nodes.sumOf {
        // Example: a group with 3 children, a shadow with 0 layers and a text node give 3 + 1 + 1
        // = 5; an empty group adds 0.
        when (it) {
            is PosterGroupNode -> it.children.size
            is PosterShadowNode -> it.layers.coerceAtLeast(1)
            else -> 1
        }
    }

    /** 结构不变量校验，返回发现的问题。 */
    fun validate(): List<String> {
        val issues = mutableListOf<String>()
        if (widthPx <= 0 || heightPx <= 0) issues += "画布尺寸非法"
        // HashSet.add returns false for an id it has already seen, so each repeat after the first
        // occurrence is reported.
        val ids = HashSet<String>()
        nodes.forEach { node ->
            if (!ids.add(node.id)) issues += "节点 id 重复：${node.id}"
            val b = node.bounds
            if (b != null && !b.isFinite) issues += "节点坐标非法：${node.id}"
            // The range is inclusive, and NaN fails the check, so it is reported too.
            if (node.alpha !in 0f..1f) issues += "节点透明度越界：${node.id}"
            when (node) {
                is PosterTextNode -> {
                    if (node.text.isBlank()) issues += "空文字节点：${node.id}"
                    if (node.sizePx <= 0f) issues += "文字字号非法：${node.id}"
                    if (!node.baselineY.isFinite()) issues += "文字基线非法：${node.id}"
                    if (b != null && b.width < 0f) issues += "文字行框宽度为负：${node.id}"
                }
                is PosterShadowNode ->
                    if (node.layers <= 0) issues += "阴影层数非法：${node.id}"
                else -> Unit
            }
        }
        return issues
    }

    /** 自检：全部文字节点在画布内（容差 1px）。 */
    fun textsInsideCanvas(): Boolean {
        // An empty text list yields true. With widthPx 1080, right = 1080.8 passes but 1081.2
        // fails.
        return nodes.filterIsInstance<PosterTextNode>().all { t ->
            t.bounds.left >= -1f && t.bounds.top >= -1f &&
                t.bounds.right <= widthPx + 1f && t.bounds.bottom <= heightPx + 1f
        }
    }
}
