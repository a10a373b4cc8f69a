/*
 * Immutable snapshot of buddy-matching counts, an average score and top reasons.
 */
package com.cyrovio.schedule.core.data.social

data class BuddyStats(
    val eligible: Int,
    val cooling: Int,
    val matched: Int,
    val requested: Int,
    val dailyRemaining: Int,
    val averageScore: Int,
    val topReasons: List<String>,
)
