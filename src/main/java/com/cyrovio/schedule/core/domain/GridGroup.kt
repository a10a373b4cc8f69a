package com.cyrovio.schedule.core.domain

/** 一个网格区域：一个或多个重叠的课程。 */
data class GridGroup(
    val index: Int,
    val cells: List<GridCell>,
    val topRows: Float,
    val bottomRows: Float,
    val conflict: Boolean,
)
