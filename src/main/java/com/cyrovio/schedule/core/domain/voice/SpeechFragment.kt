package com.cyrovio.schedule.core.domain.voice

/** 朗读片段。 */
data class SpeechFragment(
    val text: String,
    val terminator: Char?,
    val pauseMs: Int,
)
