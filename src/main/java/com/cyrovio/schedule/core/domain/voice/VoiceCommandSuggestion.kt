/*
 * Pairs a heard phrase with its canonical form, intent, score and description.
 */
package com.cyrovio.schedule.core.domain.voice

data class VoiceCommandSuggestion(
    val phrase: String,
    val canonical: String,
    val intent: VoiceCommandIntent,
    val score: Float,
    val description: String
)
