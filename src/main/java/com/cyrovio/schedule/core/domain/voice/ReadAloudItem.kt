/*
 * Wraps a speech segment as a queue entry that also carries source, priority, title, repeat count
 * and an optional tag. fromSegment copies the segment's texts and duration estimate, and the
 * derived properties work out character count, playback length and whether there is anything to
 * speak.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 队列中的一条"朗读项"。由 [SpeechSegment] 构造：在语音片段之上附加来源、优先级、
 * 标题、重复次数、标签等纯数据。
 */
data class ReadAloudItem(
    val id: String,
    val segmentId: String,
    val text: String,
    val spokenText: String,
    val source: VoiceSource = VoiceSource.Schedule,
    val priority: ReadAloudPriority = ReadAloudPriority.Normal,
    val estimatedMs: Long = 0L,
    val title: String = "",
    val repeatCount: Int = 0,
    /** 可选标签，null 表示无。 */
    val tag: String? = null,
) {
    /**
     * Counts only non-whitespace characters of the display text, so "a b" gives 2.
     */
    val charCount: Int get() = text.count { !it.isWhitespace() }
    /**
     * A positive stored estimate wins; zero or negative falls back to estimating from spokenText.
     */
    val durationMs: Long get() = if (estimatedMs > 0L) estimatedMs else SpeechSegmenter.estimateDurationMs(spokenText)
    val isSpeakable: Boolean get() = spokenText.isNotBlank()
    fun repeated(): ReadAloudItem = copy(repeatCount = repeatCount + 1)

    companion object {
        // Prefixes the segment id with "item-", so segment "s1" yields id "item-s1".
        fun fromSegment(
            segment: SpeechSegment,
            source: VoiceSource,
            priority: ReadAloudPriority = ReadAloudPriority.Normal,
            title: String = "",
            tag: String? = null,
        ) = ReadAloudItem(
            id = "item-${segment.id}",
            segmentId = segment.id,
            text = segment.text,
            spokenText = segment.spokenText,
            source = source,
            priority = priority,
            estimatedMs = segment.durationMs(),
            title = title,
            tag = tag,
        )
    }
}
