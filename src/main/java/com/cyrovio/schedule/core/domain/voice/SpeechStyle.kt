/*
 * Reading styles with Chinese display labels; SpeechSegmenter shortens pauses for Concise.
 */
package com.cyrovio.schedule.core.domain.voice

enum class SpeechStyle(val label: String) {
    Concise("简洁"),
    Standard("标准"),
    Detailed("详细")
}
