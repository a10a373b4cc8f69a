/*
 * Describes one insight as a severity plus a title and body text.
 */
package com.cyrovio.schedule.core.domain.voice

data class VoiceInsight(
    val severity: VoiceInsightSeverity,
    val title: String,
    val text: String
)
