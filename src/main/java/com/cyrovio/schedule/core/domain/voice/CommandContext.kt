/*
 * Bundles the known course names, the current speed and the current page for a voice command.
 */
package com.cyrovio.schedule.core.domain.voice

data class CommandContext(
    val knownCourses: List<String> = emptyList(),
    val currentSpeed: Float = 1f,
    val currentPage: VoicePageTarget? = null,
) {
    /**
     * Drops blank and duplicate names and orders the rest longest first.
     */
    val coursesByLength: List<String>
        get() = knownCourses
            .filter { it.isNotBlank() }
            .distinct()
            .sortedByDescending { it.length }
}
