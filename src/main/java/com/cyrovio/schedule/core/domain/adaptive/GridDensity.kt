package com.cyrovio.schedule.core.domain.adaptive

/**
 * 网格三档密度：把"间距/留白/触控目标"收束到一组预定义数值。
 * 只需选 紧凑/舒适/宽松 三档，配套尺寸由这里给出。
 */
enum class GridDensity(
    val label: String,
    /** 相邻卡之间的间距，单位 dp。 */
    val gapDp: Float,
    /** 页边距，单位 dp。 */
    val pagePaddingDp: Float,
    /** 单张卡允许的最小宽度，单位 dp。 */
    val minTileWidthDp: Float,
    /** 单张卡期望的可点击区域下限，单位 dp。 */
    val targetTouchDp: Float,
) {
    /** 空间紧张时收束到底：宽度 <400dp 或字体 ≥1.8 时使用。 */
    Compact("紧凑", 8f, 12f, 120f, 44f),

    /** 日常舒适：手机 + 折叠展开的默认。 */
    Comfortable("舒适", 12f, 16f, 148f, 48f),

    /** 桌面/平板：留出呼吸感，但仍由机身宽度决定列数。 */
    Spacious("宽松", 16f, 20f, 180f, 52f);

    /** 由紧到松的下一档；最宽时返回自身。 */
    fun next(): GridDensity = entries.getOrNull(ordinal + 1) ?: this

    /** 由松到紧的上一档；最紧时返回自身。 */
    fun previous(): GridDensity = entries.getOrNull(ordinal - 1) ?: this

    /** 当前档位是否不比 [other] 紧凑（即 ordinal 不要更小）。 */
    fun isAtLeast(other: GridDensity): Boolean = ordinal >= other.ordinal

    /**
     * fromName matches the enum name, not the label. "compact" resolves, but "紧凑", null or unknown
     * text fall back to Comfortable.
     */
    companion object {
        /** 按名称（忽略大小写）解析，无匹配时回退到舒适档。 */
        fun fromName(raw: String?): GridDensity =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: Comfortable
    }
}
