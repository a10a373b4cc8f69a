/*
 * Holds one playable unit. Display text drives character counting, spoken text drives speakability
 * and timing, and each unit carries a trailing pause.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 一个可独立播放的语音单元。
 */
data class SpeechSegment(
    val id: String,
    /** 展示用文本。 */
    val text: String,
    /** 交给 TTS 的文本，与 text 不同时表示存在读音差异。 */
    val spokenText: String,
    val kind: SpeechSegmentKind,
    /** 本段读完后的停顿。 */
    val pauseAfterMs: Int,
    /** 对应的来源文本块 id。 */
    val sourceId: String? = null,
    val emphasis: Boolean = false
) {
    /**
     * Counts only the non-whitespace characters of the display text, not the spoken text.
     */
    val charCount: Int get() = text.count { !it.isWhitespace() }

    val hasPronunciationDiff: Boolean get() = spokenText != text

    val isSpeakable: Boolean get() = spokenText.isNotBlank()

    fun durationMs(rate: Float = 1f): Long =
        SpeechSegmenter.estimateDurationMs(spokenText, rate) + pauseAfterMs

    /** 返回停顿限制在 0..2000 毫秒内的副本。 */
    fun withPause(ms: Int): SpeechSegment =
        copy(pauseAfterMs = ms.coerceIn(0, 2_000))
}
