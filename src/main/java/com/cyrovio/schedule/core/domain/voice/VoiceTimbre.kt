/*
 * Fixed set of voice timbres, each pairing a display label and description with a lowercase hint
 * string for the engine.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 场景化音色标签；engineHint 为传给引擎的提示。
 */
enum class VoiceTimbre(
    val label: String,
    val description: String,
    val engineHint: String,
) {
    Natural("自然", "接近日常说话，长时间听不累", "natural"),
    Warm("温和", "语气柔和，适合睡前和早晨", "warm"),
    Bright("清亮", "吐字清楚，嘈杂环境也听得清", "bright"),
    Calm("沉稳", "节奏平缓，适合考试提醒", "calm"),
    Child("童声", "活泼轻快", "child"),
}
