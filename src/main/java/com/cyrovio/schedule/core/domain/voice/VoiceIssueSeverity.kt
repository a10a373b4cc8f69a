/*
 * Three issue severities, from Info to Error, each with a display label.
 */
package com.cyrovio.schedule.core.domain.voice

enum class VoiceIssueSeverity(val label: String) {
    Info("提示"),
    Warning("警告"),
    Error("错误")
}
