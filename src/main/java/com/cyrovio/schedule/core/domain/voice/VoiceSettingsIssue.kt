/*
 * Describes a single settings problem by code and field; only Error-severity issues count as
 * blocking.
 */
package com.cyrovio.schedule.core.domain.voice

/** 语音设置校验结果；Error 级别的问题为阻断性问题。 */
data class VoiceSettingsIssue(
    val code: String,
    val field: String,
    val severity: VoiceIssueSeverity,
    val message: String,
    val suggestion: String = "",
) {
    val blocking: Boolean get() = severity == VoiceIssueSeverity.Error
}
