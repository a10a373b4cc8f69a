/*
 * Pairs decoded voice settings with any issues reported while decoding them.
 */
package com.cyrovio.schedule.core.domain.voice

data class VoiceSettingsDecode(
    val settings: VoiceSettings,
    val issues: List<VoiceSettingsIssue> = emptyList(),
)
