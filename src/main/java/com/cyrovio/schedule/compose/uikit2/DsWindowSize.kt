package com.cyrovio.schedule.compose.uikit2

/**
 * 响应式窗口尺寸桶。
 *
 * **断点**
 * - [Compact]      < 600dp
 * - [Medium]       600–839dp
 * - [Expanded]     ≥ 840dp
 *
 * **用法**
 * - 按宽度取档：[DsWindowSize.fromWidth]
 * - 双栏：[supportsTwoPane]
 * - 下一档：[DsWindowSize.next]
 */
enum class DsWindowSize {
    Compact,
    Medium,
    Expanded;

    /**
     * Medium also counts as two-pane, not only Expanded.
     */
    val supportsTwoPane: Boolean get() = this != Compact

    /** 下一档尺寸桶；Expanded 已是最高档。 */
    fun next(): DsWindowSize = when (this) {
        Compact -> Medium
        Medium -> Expanded
        Expanded -> Expanded
    }

    companion object {
        fun fromWidth(widthDp: Float): DsWindowSize = when {
            // Upper bounds are exclusive: exactly 600 gives Medium and exactly 840 gives Expanded.
            // Negative widths give Compact.
            widthDp < 600f -> Compact
            widthDp < 840f -> Medium
            else -> Expanded
        }
    }
}
