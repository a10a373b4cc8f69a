package com.cyrovio.schedule.core.domain.voice

/**
 * 一句规范指令：解析成功后产生的结构化意图。
 *
 * @property intent 匹配到的意图。
 * @property canonical 意图对应的规范口令。
 * @property phrase 指令原文。
 * @property playback 可选的播放动作。
 * @property page 可选的页面目标。
 * @property priority 优先级（默认 0）。
 */
data class CommandPhrase(
    val intent: VoiceCommandIntent,
    val canonical: String,
    val phrase: String,
    val playback: PlaybackDirective? = null,
    val page: VoicePageTarget? = null,
    val priority: Int = 0,
)
