/*
 * Holds a vertical span in row units, plus own-row and clipping flags.
 */
package com.cyrovio.schedule.core.domain

data class GridInterval(
    val topRows: Float,
    val bottomRows: Float,
    val needsOwnRow: Boolean,
    val clipped: Boolean,
)
