/*
 * Holds a window size class with content, pane preference and per-pane minimum widths, and decides
 * whether a pane count fits the room left after reserved width and a separating hinge.
 * usableWidthDp derives that room on each read, and fitsPaneWidths compares it with summed
 * minimums and gaps.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.max

data class LayoutRequest(
    val window: WindowSizeClass2,
    val content: ContentShape = ContentShape.ListDetail,
    val preference: PanePreference = PanePreference.Auto,
    val wantsSupportingPane: Boolean = false,
    val isMultiWindow: Boolean = false,
    val isPip: Boolean = false,
    val reservedWidthDp: Float = 0f,
    val minListWidthDp: Float = 260f,
    val minDetailWidthDp: Float = 320f,
    val minSupportingWidthDp: Float = 220f,
    val gapDp: Float = 12f,
) {
    /**
     * The result is recomputed on each read and never drops below 1. For example, a width of 900,
     * a reservation of 40 and a hinge of 20 give 840.
     */
    val usableWidthDp: Float
        get() {
            val hinge = if (window.fold.isSeparating) {
                window.verticalSplit()?.hingeDp ?: 0f
            } else {
                0f
            }
            // A NaN, infinite or negative reservation counts as 0.
            val reserved = reservedWidthDp.takeIf(Float::isFinite)?.coerceAtLeast(0f) ?: 0f
            return max(1f, window.widthDp - reserved - hinge)
        }

    fun fitsPaneWidths(count: Int): Boolean {
        if (count <= 1) return true
        val gap = sanitizeDimension(gapDp, 12f).coerceAtLeast(0f)
        // Any count of three or more is checked as exactly three panes with two gaps.
        val minimum = when (count) {
            2 -> minListWidthDp + minDetailWidthDp + gap
            else -> minListWidthDp + minDetailWidthDp + minSupportingWidthDp + gap * 2f
        }
        // The 0.5 tolerance absorbs rounding. With the defaults, two panes need 260 + 320 + 12 =
        // 592, so a usable width of 591.6 still fits.
        return usableWidthDp + 0.5f >= minimum
    }

    companion object {
        fun of(
            widthDp: Float,
            heightDp: Float,
            fontScale: Float = 1f,
            content: ContentShape = ContentShape.ListDetail,
            preference: PanePreference = PanePreference.Auto,
            wantsSupportingPane: Boolean = false,
            isMultiWindow: Boolean = false,
            isPip: Boolean = false,
        ): LayoutRequest = LayoutRequest(
            window = WindowSizeClass2.of(widthDp, heightDp, fontScale),
            content = content,
            preference = preference,
            wantsSupportingPane = wantsSupportingPane,
            isMultiWindow = isMultiWindow,
            isPip = isPip,
        )
    }
}
