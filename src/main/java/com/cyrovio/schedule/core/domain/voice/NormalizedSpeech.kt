/*
 * Carries one normalization outcome; changed reports whether the text differs.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 规范化后的朗读文本，附读音结果和所做的变换。
 */
data class NormalizedSpeech(
    val text: String,
    val pronunciation: PronunciationResult,
    val transforms: List<SpeechTransform>,
) {
    /**
     * Recomputed against pronunciation.original on each read.
     */
    val changed: Boolean get() = text != pronunciation.original
}
