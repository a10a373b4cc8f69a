package com.cyrovio.schedule.core.domain

import com.cyrovio.schedule.core.model.Course

/** 一个课程色块的最终布局。 */
data class GridCell(
    val key: String,
    val course: Course?,
    val groupIndex: Int,
    val topRows: Float,
    val heightRows: Float,
    val lane: Int,
    val laneCount: Int,
    val left: Float,
    val width: Float,
    val stackIndex: Int,
    val needsOwnRow: Boolean,
    val clipped: Boolean,
)
