package com.cyrovio.schedule.core.domain.voice

/**
 * 一次简报朗读请求的纯数据模型。
 */
data class BriefingSpeechRequest(
    val headline: String,
    val summary: String,
    val highlights: List<String> = emptyList(),
    val closing: String = "",
    val options: ScriptOptions = ScriptOptions.Default,
    val dateLabel: String = "",
    val scriptId: String = "briefing-script",
)
