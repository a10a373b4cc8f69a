/*
 * Aggregates segment character counts, speakability and duration into one spoken section.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 一个语音播报章节，由若干片段组成。
 */
data class SpeechSection(
    val id: String,
    val title: String,
    val kind: SpeechSectionKind,
    val segments: List<SpeechSegment>,
    /** 章节结束后的停顿。 */
    val pauseAfterMs: Int = 480,
    /** 对应的来源文本块 id。 */
    val sourceId: String? = null
) {
    val charCount: Int get() = segments.sumOf { it.charCount }

    val isSpeakable: Boolean get() = segments.any { it.isSpeakable }

    /**
     * Segment durations already include their own pauses, and the section pause is added once, so
     * two 1000 ms segments give 2480 ms by default.
     */
    fun durationMs(rate: Float = 1f): Long =
        segments.sumOf { it.durationMs(rate) } + pauseAfterMs
}
