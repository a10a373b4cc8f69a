/*
 * Bundles one computed set of voice metrics: a summary, per-source, per-day, per-hour and
 * per-session breakdowns, recent events and insights.
 */
package com.cyrovio.schedule.core.domain.voice

import java.time.LocalDate

data class VoiceMetricsSnapshot(
    val summary: VoiceMetricsSummary,
    val bySource: List<VoiceSourceMetrics>,
    val byDay: List<VoiceDayMetrics>,
    val byHour: List<Int>,
    val sessions: List<VoiceSessionMetrics>,
    val recentEvents: List<VoiceMetricEvent>,
    val insights: List<VoiceInsight>
) {
    val hasData: Boolean
        get() = summary.hasData

    val eventCount: Int
        get() = recentEvents.size

    /**
     * Linear scan that returns the first matching entry, or null when the source is absent.
     */
    fun sourceMetrics(source: VoiceSource): VoiceSourceMetrics? {
        return bySource.firstOrNull { it.source == source }
    }

    /**
     * The same first-match lookup, keyed by calendar date.
     */
    fun dayMetrics(date: LocalDate): VoiceDayMetrics? {
        return byDay.firstOrNull { it.date == date }
    }
}
