/*
 * Holds a masonry layout result: slots, per-column bottom y values, total height and column count.
 */
package com.cyrovio.schedule.core.domain.adaptive

data class MasonryPlan(
    val placements: List<MasonryPlacement>,
    val columnHeightsDp: List<Float>,
    val totalHeightDp: Float,
    val columns: Int,
) {
    val isEmpty: Boolean get() = placements.isEmpty()
    /**
     * Ties go to the lowest index; 0 if there are no columns.
     */
    val tallestColumn: Int get() = columnHeightsDp.indices.maxByOrNull { columnHeightsDp[it] } ?: 0
}
