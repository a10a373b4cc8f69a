/*
 * Holds a label, a command string and a VoiceCommandIntent for one brief action.
 */
package com.cyrovio.schedule.core.domain.voice

data class BriefAction(
    val label: String,
    val command: String,
    val intent: VoiceCommandIntent
)
