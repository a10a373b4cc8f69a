/*
 * Bundles a parse's raw and normalized text with its candidate commands and suggestions, and picks
 * the command with the highest confidence.
 */
package com.cyrovio.schedule.core.domain.voice

data class VoiceCommandParse(
    val text: String,
    val normalized: String,
    val commands: List<VoiceCommand>,
    val suggestions: List<VoiceCommandSuggestion> = emptyList()
) {
    val best: VoiceCommand? get() = commands.maxByOrNull { it.confidence }
    val isEmpty: Boolean get() = commands.isEmpty()
    val needsConfirmation: Boolean get() = commands.any { it.needsConfirmation }
    fun single(): VoiceCommand {
        // When there are no commands, this falls back to an Unknown command at confidence 0.
        return best ?: VoiceCommand(VoiceCommandIntent.Unknown, text, normalized, "", 0f)
    }
}
