/*
 * Describes one help entry for a voice command: its category, canonical phrase, aliases, example
 * and the intent it maps to.
 */
package com.cyrovio.schedule.core.domain.voice

data class CommandHelpEntry(
    val category: CommandCategory,
    val canonical: String,
    val aliases: List<String>,
    val description: String,
    val example: String,
    val intent: VoiceCommandIntent,
    val slots: List<String> = emptyList(),
    val response: String = "",
) {
    /**
     * Canonical phrase first, then the aliases, with duplicates removed.
     */
    val phrases: List<String>
        get() = (listOf(canonical) + aliases).distinct()
}
