package com.cyrovio.schedule.core.domain.adaptive

/** Masonry item metadata. */
data class MasonryItem(
    val id: String,
    val aspectRatio: Float = 1f,
    /** Minimum content height in dp. */
    val minHeightDp: Float = 0f,
    /** Number of columns this item spans. */
    val span: Int = 1,
)
