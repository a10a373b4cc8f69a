/*
 * Pairs a grade level with its course count, credits and share.
 */
package com.cyrovio.schedule.core.data.academic

data class LevelBucket(
    val level: GradeLevel,
    val count: Int,
    val credits: Double,
    val share: Double
)
