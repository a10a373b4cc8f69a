package com.cyrovio.schedule.core.domain.adaptive

/**
 * Split result of two pane sizes and a hinge gap.
 */
data class FoldSplit(
    val firstDp: Float,
    val secondDp: Float,
    val hingeDp: Float,
    /** Center of the hinge, in dp. */
    val centerDp: Float,
    val orientation: HingeOrientation,
) {
    /**
     * The hinge counts toward the total. Panes of 300 and 300 with a 20 hinge give firstRatio
     * 300/620 ≈ 0.48.
     */
    val totalDp: Float get() = firstDp + secondDp + hingeDp

    /**
     * A zero-width hinge makes the split unusable, even when both panes are wide.
     */
    val isUsable: Boolean
        get() = firstDp >= 1f && secondDp >= 1f && hingeDp > 0f

    /** Share of the first pane in the total; 0.5 when the total is not positive. */
    val firstRatio: Float
        get() = if (totalDp <= 0f) 0.5f else firstDp / totalDp
}
