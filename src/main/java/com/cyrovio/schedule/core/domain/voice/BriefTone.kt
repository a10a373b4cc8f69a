/*
 * Lists four briefing tones, each with a Chinese display label.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 简报的语气风格。
 */
enum class BriefTone(val label: String) {
    Concise("简洁"),
    Balanced("均衡"),
    Encouraging("鼓励"),
    Calm("平和");
}
