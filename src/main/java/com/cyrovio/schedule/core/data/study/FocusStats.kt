/*
 * Carries precomputed focus statistics: counts and minute totals as Ints, completion and
 * interruption rates as Floats.
 */
package com.cyrovio.schedule.core.data.study

data class FocusStats(
    val sessionCount: Int,
    val completedCount: Int,
    val totalMinutes: Int,
    val effectiveMinutes: Int,
    val interruptionCount: Int,
    val completionRate: Float,
    val interruptionRate: Float,
    val averageMinutes: Int,
    val bestDayMinutes: Int,
    val activeDays: Int,
    val goalDays: Int
)
