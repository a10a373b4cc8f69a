/*
 * Snapshot of one size report: orientation transition, commit flag and window size.
 */
package com.cyrovio.schedule.core.domain.adaptive

data class OrientationChange(
    val from: WindowOrientation,
    val to: WindowOrientation,
    val settled: Boolean,
    val widthDp: Float,
    val heightDp: Float,
)
