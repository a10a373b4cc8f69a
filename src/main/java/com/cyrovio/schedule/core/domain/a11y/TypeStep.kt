/*
 * Holds one type step's metrics, plus the derived line-height ratio and weight check that
 * TypeScaleAuditor reads.
 */
package com.cyrovio.schedule.core.domain.a11y

data class TypeStep(
    val role: TypeRole,
    val fontSizeSp: Float,
    val lineHeightSp: Float,
    val weight: Int,
    val letterSpacingSp: Float = 0f,
    /** 正常缩放下的最大行数上限。Int.MAX_VALUE 表示不限（如正文段落）。 */
    val maxLines: Int = Int.MAX_VALUE,
    /** 该档的使用语义。 */
    val purpose: String = "",
) {
    /** 行高倍率（lineHeight / fontSize），便于在 1.15-1.8 区间校对。 */
    val lineHeightRatio: Float
        get() = if (fontSizeSp <= 0f) 0f else lineHeightSp / fontSizeSp

    /**
     * This is true only for whole hundreds from 100 to 900, so 450 or 950 fail.
     */
    val weightValid: Boolean get() = weight in 100..900 && weight % 100 == 0
}
