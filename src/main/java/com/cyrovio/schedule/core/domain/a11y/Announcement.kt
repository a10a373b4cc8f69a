package com.cyrovio.schedule.core.domain.a11y

/**
 * A line worth announcing, with how urgently it should be spoken and an optional role.
 */
data class Announcement(
    val text: String,
    val politeness: SpeechPoliteness = SpeechPoliteness.Polite,
    val role: A11yRole? = null,
) {
    /**
     * Blank or whitespace-only text is never spoken, whatever its politeness.
     */
    fun isSpeakable(): Boolean = text.isNotBlank()
}
