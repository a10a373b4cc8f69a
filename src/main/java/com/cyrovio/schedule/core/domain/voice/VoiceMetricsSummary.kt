/*
 * Holds aggregate voice-usage totals and stored rates, and derives spoken minutes and skip rate
 * when read.
 */
package com.cyrovio.schedule.core.domain.voice

data class VoiceMetricsSummary(
    val totalSessions: Int,
    val totalSegments: Int,
    val totalChars: Int,
    val totalSpokenMs: Long,
    val skippedSegments: Int,
    val interruptions: Int,
    val commandCount: Int,
    val commandsMatched: Int,
    val commandAccuracy: Float,
    val averageConfidence: Float,
    val completionRate: Float,
    val charsPerMinute: Float,
    val activeDays: Int,
    val longestStreak: Int,
    val busiestHour: Int?,
    val topSource: VoiceSource?,
    val averageSessionMinutes: Float
) {
    val hasData: Boolean
        get() = totalSegments > 0 || commandCount > 0 || totalSessions > 0

    /**
     * Converts milliseconds to minutes, e.g. 90,000 ms gives 1.5.
     */
    val totalMinutes: Float
        get() = totalSpokenMs / 60_000f

    val skipRate: Float
        get() {
            // Both segment counts form the denominator, e.g. 8 spoken and 2 skipped give 0.2; when
            // both are zero this returns 0 instead of NaN.
            if (totalSegments + skippedSegments == 0) return 0f
            return skippedSegments.toFloat() / (totalSegments + skippedSegments)
        }
}
