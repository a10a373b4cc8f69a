/*
 * Bundles a block's inner bounds, label lines, two optional badges, and truncation and drop flags.
 */
package com.cyrovio.schedule.core.domain.poster

data class PosterBlockFit(
    val innerBounds: PosterBox,
    val labels: List<PosterTextLine>,
    val weekBadge: PosterBadgeMark?,
    val cornerBadge: PosterBadgeMark?,
    val titleTruncated: Boolean,
    val dropped: Boolean,
)
