/*
 * Turns a flat list of voice metric events into one VoiceMetricsSnapshot holding a summary,
 * per-source, per-day and per-hour breakdowns, per-session totals, recent events and insights.
 * analyze is the single entry point: it filters events by kind for the global totals, then hands
 * the same list to private builders that each fold it into a LinkedHashMap or array keyed by
 * session id, source, date or hour. The day and hour helpers convert timestamps through the
 * caller's ZoneId, so a different zone can move events to other dates and hours. No state survives
 * between calls.
 */
package com.cyrovio.schedule.core.domain.voice

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object VoiceMetricsAnalyzer {
    /**
     * The zone decides how event timestamps map to calendar days and hours; recentLimit caps the
     * recent-events list.
     */
    fun analyze(
        events: List<VoiceMetricEvent>,
        zone: ZoneId = ZoneId.systemDefault(),
        recentLimit: Int = 20
    ): VoiceMetricsSnapshot {
        // With no events, every breakdown is empty and the hour histogram is still 24 zeros, so
        // callers can index hours without a size check.
        if (events.isEmpty()) {
            val summary = emptySummary()
            return VoiceMetricsSnapshot(
                summary,
                emptyList(),
                emptyList(),
                List(24) { 0 },
                emptyList(),
                emptyList(),
                VoiceMetricsInsights.forSnapshot(emptySummary(), emptyList(), emptyList())
            )
        }
        val sessions = buildSessions(events)
        val spoken = events.filter { it.kind == VoiceMetricEventKind.SegmentSpoken }
        val skipped = events.filter { it.kind == VoiceMetricEventKind.SegmentSkipped }
        val commands = events.filter { it.kind == VoiceMetricEventKind.CommandParsed }
        val interruptions = events.count { it.kind == VoiceMetricEventKind.Interrupted }
        val chars = spoken.sumOf { it.chars }
        val milliseconds = spoken.sumOf { it.durationMs }
        val matchedCount = commands.count { it.matched }
        // Averages confidence over all parsed commands, matched or not.
        val averageConfidence = if (commands.isEmpty()) 0f else commands.map { it.confidence }.average().toFloat()
        val speechAttempts = spoken.size + skipped.size
        // Completion counts skips as failed attempts, e.g. 8 spoken and 2 skipped gives 8 / 10 =
        // 0.8.
        val completion = if (speechAttempts == 0) 0f else spoken.size.toFloat() / speechAttempts
        // Distinct and sorted dates are required by longestStreak, which only compares neighbours.
        val activeDays = events.map { dateOf(it.atMillis, zone) }.distinct().sorted()
        val byDay = buildByDay(events, zone)
        val peakHours = buildHours(events, zone)
        val sources = buildSources(events)
        // maxByOrNull keeps the first maximum, so on a chars tie the source ranked higher by
        // buildSources wins.
        val favorite = sources.maxByOrNull { it.chars }?.source
        // Chars per minute divides by minutes, e.g. 1200 chars over 90000 ms is 1.5 minutes,
        // giving 800; the last field averages spoken minutes over all sessions, including sessions
        // with no speech.
        val summary = VoiceMetricsSummary(
            sessions.size,
            spoken.size,
            chars,
            milliseconds,
            skipped.size,
            interruptions,
            commands.size,
            matchedCount,
            if (commands.isEmpty()) 0f else matchedCount.toFloat() / commands.size,
            averageConfidence,
            completion,
            if (milliseconds <= 0L) 0f else chars / (milliseconds / 60_000f),
            activeDays.size,
            longestStreak(activeDays),
            busiestHour(peakHours),
            favorite,
            if (sessions.isEmpty()) 0f else sessions.sumOf { it.spokenMs } / 60_000f / sessions.size
        )
        // takeLast with at least 1 and then reversed puts the last event in list order first.
        return VoiceMetricsSnapshot(
            summary,
            sources,
            byDay,
            peakHours,
            sessions,
            events.takeLast(recentLimit.coerceAtLeast(1)).reversed(),
            VoiceMetricsInsights.forSnapshot(summary, sources, byDay)
        )
    }

    /**
     * Groups events that carry a session id into per-session totals, kept in first-seen order.
     */
    private fun buildSessions(events: List<VoiceMetricEvent>): List<VoiceSessionMetrics> {
        data class Builder(
            val id: String,
            val source: VoiceSource,
            var startedAt: Long,
            var endedAt: Long?,
            var segments: Int = 0,
            var skipped: Int = 0,
            var chars: Int = 0,
            var spokenMs: Long = 0
        )

        val sessions = LinkedHashMap<String, Builder>()
        events.forEach { event ->
            val id = event.sessionId ?: return@forEach
            when (event.kind) {
                // A start always installs a fresh builder, so a repeated start for the same id
                // resets that session's counts.
                VoiceMetricEventKind.SessionStarted -> sessions[id] = Builder(id, event.source, event.atMillis, null)
                // A finish for an id that has not been seen is ignored.
                VoiceMetricEventKind.SessionFinished -> sessions[id]?.endedAt = event.atMillis
                VoiceMetricEventKind.SegmentSpoken -> {
                    // A segment that arrives before any start opens the session at the segment's
                    // own time and source, with no end.
                    val builder = sessions.getOrPut(id) { Builder(id, event.source, event.atMillis, null) }
                    builder.segments += 1
                    builder.chars += event.chars
                    builder.spokenMs += event.durationMs
                }
                VoiceMetricEventKind.SegmentSkipped -> {
                    val builder = sessions.getOrPut(id) { Builder(id, event.source, event.atMillis, null) }
                    builder.skipped += 1
                }
                else -> Unit
            }
        }
        return sessions.values.map {
            VoiceSessionMetrics(
                it.id,
                it.source,
                it.startedAt,
                it.endedAt,
                it.segments,
                it.skipped,
                it.chars,
                it.spokenMs
            )
        }
    }

    /**
     * Every event creates an entry for its source, so a source with only, say, interruptions still
     * appears with zero counts.
     */
    private fun buildSources(events: List<VoiceMetricEvent>): List<VoiceSourceMetrics> {
        data class Builder(
            val source: VoiceSource,
            var sessions: Int = 0,
            var segments: Int = 0,
            var chars: Int = 0,
            var spokenMs: Long = 0,
            var skipped: Int = 0,
            var commands: Int = 0,
            var matched: Int = 0
        )

        val map = LinkedHashMap<VoiceSource, Builder>()
        events.forEach { event ->
            val builder = map.getOrPut(event.source) { Builder(event.source) }
            when (event.kind) {
                VoiceMetricEventKind.SessionStarted -> builder.sessions += 1
                VoiceMetricEventKind.SegmentSpoken -> {
                    builder.segments += 1
                    builder.chars += event.chars
                    builder.spokenMs += event.durationMs
                }
                VoiceMetricEventKind.SegmentSkipped -> builder.skipped += 1
                VoiceMetricEventKind.CommandParsed -> {
                    builder.commands += 1
                    if (event.matched) builder.matched += 1
                }
                else -> Unit
            }
        }
        return map.values.map {
            VoiceSourceMetrics(
                it.source,
                it.sessions,
                it.segments,
                it.chars,
                it.spokenMs,
                it.skipped,
                it.commands,
                it.matched
            )
        }.sortedByDescending { it.chars + it.segments * 20 } // each segment weighs as much as 20 characters
    }

    /**
     * Any day with at least one event gets a row, even if only uncounted kinds occurred that day;
     * rows come back in date order.
     */
    private fun buildByDay(events: List<VoiceMetricEvent>, zone: ZoneId): List<VoiceDayMetrics> {
        data class Builder(
            val date: LocalDate,
            var segments: Int = 0,
            var chars: Int = 0,
            var spokenMs: Long = 0,
            var commands: Int = 0,
            var interruptions: Int = 0
        )

        val map = LinkedHashMap<LocalDate, Builder>()
        events.forEach { event ->
            val date = dateOf(event.atMillis, zone)
            val builder = map.getOrPut(date) { Builder(date) }
            when (event.kind) {
                VoiceMetricEventKind.SegmentSpoken -> {
                    builder.segments += 1
                    builder.chars += event.chars
                    builder.spokenMs += event.durationMs
                }
                VoiceMetricEventKind.CommandParsed -> builder.commands += 1
                VoiceMetricEventKind.Interrupted -> builder.interruptions += 1
                else -> Unit
            }
        }
        return map.values.map {
            VoiceDayMetrics(
                it.date,
                it.segments,
                it.chars,
                it.spokenMs,
                it.commands,
                it.interruptions
            )
        }.sortedBy { it.date }
    }

    /**
     * Counts only spoken segments and parsed commands per hour of day; index 0 is midnight to 1
     * a.m. in the given zone.
     */
    private fun buildHours(events: List<VoiceMetricEvent>, zone: ZoneId): List<Int> {
        val hours = IntArray(24)
        events.forEach {
            if (it.kind != VoiceMetricEventKind.SegmentSpoken && it.kind != VoiceMetricEventKind.CommandParsed) return@forEach
            hours[Instant.ofEpochMilli(it.atMillis).atZone(zone).hour] += 1
        }
        return hours.toList()
    }

    /**
     * Public so that other code can bucket timestamps into the same days as this analyzer.
     */
    fun dateOf(epochMillis: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()

    /**
     * Expects ascending, distinct dates; e.g. the 1st, 2nd, 3rd and 5th give a longest run of 3.
     */
    private fun longestStreak(dates: List<LocalDate>): Int {
        if (dates.isEmpty()) return 0
        var best = 1
        var current = 1
        for (i in 1 until dates.size) {
            current = if (dates[i] == dates[i - 1].plusDays(1)) current + 1 else 1
            if (current > best) best = current
        }
        return best
    }

    // Hour with the most activity, or null when there was none.
    private fun busiestHour(hours: List<Int>): Int? {
        val max = hours.maxOrNull() ?: return null
        if (max <= 0) return null
        // indexOf returns the earliest hour when several hours share the maximum.
        return hours.indexOf(max)
    }

    /**
     * Zeros for every count and ratio, with null for the busiest hour and the favourite source,
     * matching what analyze reports when nothing happened.
     */
    private fun emptySummary() = VoiceMetricsSummary(
        0,
        0,
        0,
        0L,
        0,
        0,
        0,
        0,
        0f,
        0f,
        0f,
        0f,
        0,
        0,
        null,
        null,
        0f
    )
}
