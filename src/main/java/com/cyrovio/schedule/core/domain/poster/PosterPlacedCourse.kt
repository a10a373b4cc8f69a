package com.cyrovio.schedule.core.domain.poster

/** 排进网格的一个课程块。 */
data class PosterPlacedCourse(
    val course: PosterCourse,
    val bounds: PosterBox,
    val innerBounds: PosterBox,
    val labels: List<PosterTextLine>,
    val weekBadge: PosterBadgeMark?,
    val cornerBadge: PosterBadgeMark?,
    val palette: PosterCoursePalette,
    val laneIndex: Int,
    val laneCount: Int,
    val conflict: Boolean,
    val startRow: Int,
    val endRow: Int,
    val titleTruncated: Boolean,
    val detailsDropped: Boolean,
)
