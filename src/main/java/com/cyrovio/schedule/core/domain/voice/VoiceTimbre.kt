package com.cyrovio.schedule.core.domain.voice

/**
 * 场景化音色标签；engineHint 为传给引擎的提示。
 */
enum class VoiceTimbre(
    val label: String,
    val description: String,
    val engineHint: String,
) {
    Natural("", "接近日常说话，长时间听不累", "natural"),
    Warm("", "", "warm"),
    Bright("", "", "bright"),
    Calm("", "", "calm"),
    Child("", "", "child"),
}
