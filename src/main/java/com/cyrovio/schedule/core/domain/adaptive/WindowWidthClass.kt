/*
 * Defines four width classes as ranges in dp that include the lower bound and exclude the upper
 * bound, listed in ascending order. isAtLeast, within, next, previous and the tracker's hysteresis
 * all compare classes by ordinal, so this order matters. fromWidth uses the same boundaries as
 * minWidthDp.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 窗口宽度类别（dp 区间）
 *
 * @param minWidthDp 区间下界（含）
 * @param maxWidthDpExclusive 区间上界（不含；最后一档为 +∞）
 * @param shortLabel 紧凑标签
 * @param label 中文标签
 */
enum class WindowWidthClass(
    val minWidthDp: Float,
    val maxWidthDpExclusive: Float,
    val shortLabel: String,
    val label: String,
    val materialName: String,
) {
    /** 紧凑（< 600dp） */
    Compact(0f, 600f, "C", "紧凑", "Compact"),
    /** 中等（600–840dp） */
    Medium(600f, 840f, "M", "中等", "Medium"),
    /** 扩展（840–1200dp） */
    Expanded(840f, 1200f, "E", "扩展", "Expanded"),
    /** 超宽（≥ 1200dp） */
    ExtraExpanded(1200f, Float.POSITIVE_INFINITY, "XL", "超宽", "ExtraExpanded"),
    ;

    /** 是否至少达到指定 widthClass。 */
    fun isAtLeast(other: WindowWidthClass): Boolean = this.ordinal >= other.ordinal

    /** 是否在闭区间 [min, max] 内。 */
    fun within(min: WindowWidthClass, max: WindowWidthClass): Boolean =
        this.ordinal >= min.ordinal && this.ordinal <= max.ordinal

    /** 下一档（最大档返回自身）。 */
    fun next(): WindowWidthClass = entries.getOrNull(this.ordinal + 1) ?: this

    /** 上一档（最小档返回自身）。 */
    fun previous(): WindowWidthClass = entries.getOrNull(this.ordinal - 1) ?: this

    /** 「0–599dp」类区间标签。 */
    fun getRangeLabel(): String = when (this) {
        // These labels show the excluded upper bounds as whole dp numbers, so 600 appears as 599.
        Compact -> "0–599dp"
        Medium -> "600–839dp"
        Expanded -> "840–1199dp"
        ExtraExpanded -> "≥1200dp"
    }

    companion object {
        /** 由 dp 宽度解析区间。 */
        fun fromWidth(widthDp: Float): WindowWidthClass {
            // A width that is not finite or not positive is treated as 360, which gives Compact.
            val w = sanitizeDimension(widthDp, fallback = 360f)
            return when {
                w < 600f -> Compact
                w < 840f -> Medium
                w < 1200f -> Expanded
                else -> ExtraExpanded
            }
        }
    }
}
