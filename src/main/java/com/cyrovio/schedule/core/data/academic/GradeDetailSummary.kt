/*
 * Carries grade-component items together with their summed weighted score, their summed ratio and
 * whether those ratios total about one.
 */
package com.cyrovio.schedule.core.data.academic

data class GradeDetailSummary(
    val items: List<GradeDetailItem>,
    val weightedTotal: Double,
    val ratioTotal: Double,
    val balanced: Boolean,
)
