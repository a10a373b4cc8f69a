package com.cyrovio.schedule.core.domain.adaptive

/**
 * 决定卡片网格密度的请求。所有长度均以 dp 表示。
 *
 * 若业务上想给出一个建议密度，可通过 [density] 传入。
 */
data class GridRequest(
    /** 可用宽度（dp） */
    val availableWidthDp: Float,
    /** 可用高度（dp），0 表示未定 */
    val availableHeightDp: Float = 0f,
    val kind: CardKind = CardKind.CourseCard,
    /** 业务侧可选的密度锚点 */
    val density: GridDensity? = null,
    /** 列间距（dp），可为 null */
    val gapDp: Float? = null,
    /** 容器左右内边距（dp），可为 null */
    val paddingDp: Float? = null,
    val minTileWidthDp: Float = 0f,
    /** 算法允许的最大列数（保护性上限） */
    val maxColumns: Int = 6,
    /** 算法允许的最小列数 */
    val minColumns: Int = 1,
    /** 用户字体缩放，1.0=系统默认 */
    val fontScale: Float = 1f,
) {
    /**
     * Width goes through sanitizeDimension with 360f, whereas height below maps NaN, infinity and
     * non-positive values to 0, meaning undetermined.
     */
    val safeWidthDp: Float get() = sanitizeDimension(availableWidthDp, 360f)
    /** 0 表示高度未定或无效 */
    val safeHeightDp: Float
        get() = if (availableHeightDp.isFinite() && availableHeightDp > 0f) availableHeightDp else 0f
}
