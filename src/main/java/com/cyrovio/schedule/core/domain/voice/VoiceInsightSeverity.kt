/*
 * Three insight severities, each carrying a Chinese display label.
 */
package com.cyrovio.schedule.core.domain.voice

enum class VoiceInsightSeverity(val label: String) {
    Info("信息"),
    Positive("正向"),
    Warning("注意")
}
