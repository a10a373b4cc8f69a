/*
 * Keeps a bounded in-memory log of voice events and derives snapshots and text exports from it
 * through the analyzer and exporter. Every public record method funnels into append, which numbers
 * each event and evicts the oldest once capacity is exceeded. The active session id and source are
 * shared state. Segments start a session when none is open, control events are tagged with
 * whatever session is open (or none), and commands and briefings carry no session id.
 * recordQueueEvent maps read-aloud queue events onto these same methods.
 */
package com.cyrovio.schedule.core.domain.voice

import java.time.ZoneId

/**
 * 语音指标记录器：记录朗读段、会话、指令与播报。
 *
 * 所有方法都接受 [atMillis]；未传入时使用构造时提供的 [clock]。
 * 事件总数超过 [capacity] 时丢弃最早的事件。
 */
class VoiceMetricsRecorder(
    private val capacity: Int = 4_000,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    init {
        // An out-of-range capacity fails construction with IllegalArgumentException.
        require(capacity in 100..50_000) { "capacity 必须在 100..50000 之间" }
    }

    // Oldest event first. Its size never exceeds capacity after an append.
    private val events = ArrayDeque<VoiceMetricEvent>()
    // Counts every append, including evicted events, so numbers stay increasing across eviction
    // and restart only on reset.
    private var sequence = 0

    /** 当前会话 id；为 null 表示未在会话中。 */
    private var activeSessionId: String? = null
    private var activeSource: VoiceSource? = null
    // Builds ids such as voice-session-1. After reset the numbering restarts, so ids can repeat.
    private var sessionSequence = 0

    fun startSession(source: VoiceSource, atMillis: Long = clock(), note: String = ""): String {
        // An open session is closed first, at the same timestamp, so two sessions never overlap in
        // the log.
        if (activeSessionId != null) finishSession(atMillis, note = "开启新会话")
        val id = "voice-session-${++sessionSequence}"
        activeSessionId = id
        activeSource = source
        append(VoiceMetricEventKind.SessionStarted, atMillis, source, sessionId = id, note = note)
        return id
    }

    fun finishSession(atMillis: Long = clock(), note: String = ""): Boolean {
        // Without an open session nothing is recorded and false is returned.
        val id = activeSessionId ?: return false
        append(
            VoiceMetricEventKind.SessionFinished,
            atMillis,
            source = activeSource ?: VoiceSource.Schedule,
            sessionId = id,
            note = note,
        )
        activeSessionId = null
        activeSource = null
        return true
    }

    /**
     * 记录一段被朗读的文本。如果当前没有会话会自动创建一个（来源用 [source]）。
     */
    fun recordSegment(
        source: VoiceSource = activeSource ?: VoiceSource.Schedule,
        chars: Int,
        durationMs: Long,
        completed: Boolean = true,
        segmentId: String = "",
        atMillis: Long = clock(),
    ): String {
        // With no open session, one is started here under this segment's source and timestamp,
        // before the segment event.
        val sessionId = activeSessionId
            ?: startSession(source, atMillis, note = "自动开启")
        // Negative chars and durations are clamped to zero. The segment id is kept in the note
        // field.
        append(
            if (completed) VoiceMetricEventKind.SegmentSpoken else VoiceMetricEventKind.SegmentSkipped,
            atMillis,
            source,
            sessionId = sessionId,
            chars = chars.coerceAtLeast(0),
            durationMs = durationMs.coerceAtLeast(0L),
            completed = completed,
            note = segmentId,
        )
        return sessionId
    }

    fun recordSkip(
        source: VoiceSource = activeSource ?: VoiceSource.Schedule,
        chars: Int,
        durationMs: Long = 0L,
        segmentId: String = "",
        atMillis: Long = clock(),
    ) {
        recordSegment(source, chars, durationMs, completed = false, segmentId = segmentId, atMillis = atMillis)
    }

    fun recordPause(atMillis: Long = clock()) =
        recordControl(VoiceMetricEventKind.Paused, atMillis)

    fun recordResume(atMillis: Long = clock()) =
        recordControl(VoiceMetricEventKind.Resumed, atMillis)

    fun recordInterrupt(note: String = "", atMillis: Long = clock()) =
        recordControl(VoiceMetricEventKind.Interrupted, atMillis, note = note)

    fun recordRestore(note: String = "", atMillis: Long = clock()) =
        recordControl(VoiceMetricEventKind.Restored, atMillis, note = note)

    // Control events never open a session. Outside one they get a null session id and fall back to
    // the Schedule source.
    private fun recordControl(kind: VoiceMetricEventKind, atMillis: Long, note: String = "") =
        append(kind, atMillis, source = activeSource ?: VoiceSource.Schedule, sessionId = activeSessionId, note = note)

    fun recordCommand(
        text: String,
        intent: VoiceCommandIntent,
        confidence: Float,
        matched: Boolean,
        atMillis: Long = clock(),
    ) = append(
        VoiceMetricEventKind.CommandParsed,
        atMillis,
        source = VoiceSource.Command,
        intent = intent,
        confidence = confidence.coerceIn(0f, 1f),
        matched = matched,
        chars = text.count { !it.isWhitespace() },
        note = text.take(40),
    )

    fun recordBriefing(chars: Int, atMillis: Long = clock()) =
        append(
            VoiceMetricEventKind.BriefingGenerated,
            atMillis,
            source = VoiceSource.Briefing,
            chars = chars.coerceAtLeast(0),
        )

    /**
     * 把队列事件转译成本地指标。
     */
    fun recordQueueEvent(
        event: ReadAloudEvent,
        source: VoiceSource,
        chars: Int,
        durationMs: Long,
    ) {
        // Finished and Skipped become completed or skipped segments, using an empty id when itemId
        // is null. The four control kinds map to their record methods, and any other kind is
        // ignored.
        when (event.kind) {
            QueueEventKind.Finished -> recordSegment(source, chars, durationMs, completed = true, segmentId = event.itemId ?: "", atMillis = event.atMillis)
            QueueEventKind.Skipped -> recordSegment(source, chars, durationMs, completed = false, segmentId = event.itemId ?: "", atMillis = event.atMillis)
            QueueEventKind.Paused -> recordPause(event.atMillis)
            QueueEventKind.Resumed -> recordResume(event.atMillis)
            QueueEventKind.Interrupted -> recordInterrupt(event.detail, event.atMillis)
            QueueEventKind.Restored -> recordRestore(event.detail, event.atMillis)
            else -> Unit
        }
    }

    fun snapshot(
        zone: ZoneId = ZoneId.systemDefault(),
        recentLimit: Int = 20,
    ): VoiceMetricsSnapshot = VoiceMetricsAnalyzer.analyze(events, zone, recentLimit)

    fun exportText(zone: ZoneId = ZoneId.systemDefault()): String =
        VoiceMetricsExporter.toText(snapshot(zone))

    val eventCount: Int get() = events.size

    val activeSession: String? get() = activeSessionId

    // Clears the log without writing a SessionFinished event for a session that is still open.
    fun reset() {
        events.clear()
        sequence = 0
        sessionSequence = 0
        activeSessionId = null
        activeSource = null
    }

    private fun append(
        kind: VoiceMetricEventKind,
        atMillis: Long,
        source: VoiceSource,
        sessionId: String? = null,
        chars: Int = 0,
        durationMs: Long = 0L,
        completed: Boolean = true,
        intent: VoiceCommandIntent? = null,
        confidence: Float = 0f,
        matched: Boolean = false,
        note: String = "",
    ) {
        // Incremented before use, so the first event is number 1.
        sequence++
        events.addLast(
            VoiceMetricEvent(
                sequence = sequence,
                kind = kind,
                atMillis = atMillis,
                source = source,
                sessionId = sessionId,
                chars = chars,
                durationMs = durationMs,
                completed = completed,
                intent = intent,
                confidence = confidence,
                matched = matched,
                note = note,
            )
        )
        // Each append adds one event, so this removes at most the single oldest one.
        while (events.size > capacity) events.removeFirst()
    }
}
