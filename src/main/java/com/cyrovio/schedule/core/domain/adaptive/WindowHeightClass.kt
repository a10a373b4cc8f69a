/*
 * Sorts a window height in dp into three ordered classes: compact below 480, medium below 900, and
 * expanded from 900 up. fromHeight picks the class, and the declaration order drives isAtLeast and
 * next.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 窗口高度分级：把「高度」作为与宽度正交的第二轴单独决策。
 */
enum class WindowHeightClass(
    val minHeightDp: Float,
    val maxHeightDpExclusive: Float,
    val shortLabel: String,
    val label: String,
) {
    /** 矮窗：横屏手机、折叠屏外屏、小画中画窗口 */
    CompactHeight(0f, 480f, "C", "矮窗"),
    /** 常规：默认竖屏手机 */
    MediumHeight(480f, 900f, "M", "常规"),
    /** 高窗：平板、桌面窗口 */
    ExpandedHeight(900f, Float.POSITIVE_INFINITY, "E", "高窗");

    val rangeLabel: String
        get() = when (this) {
            CompactHeight -> "0–479dp"
            MediumHeight -> "480–899dp"
            ExpandedHeight -> "≥900dp"
        }

    /**
     * Relies on declaration order, so reordering the entries would change every comparison.
     */
    fun isAtLeast(other: WindowHeightClass): Boolean = ordinal >= other.ordinal

    /** 返回更高一级；已是最高级时返回自身 */
    fun next(): WindowHeightClass {
        val values = entries
        // For ExpandedHeight, ordinal + 1 is out of range, so the default returns this.
        return values.getOrElse(ordinal + 1) { this }
    }

    companion object {
        fun fromHeight(heightDp: Float): WindowHeightClass {
            val safeHeight = sanitizeDimension(heightDp, 640f)
            return when {
                safeHeight < 480f -> CompactHeight
                safeHeight < 900f -> MediumHeight
                else -> ExpandedHeight
            }
        }
    }
}
