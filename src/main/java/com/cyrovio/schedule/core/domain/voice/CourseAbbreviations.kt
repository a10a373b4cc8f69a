package com.cyrovio.schedule.core.domain.voice

/** Bridge to the pronunciation engine for course abbreviation handling. */
object CourseAbbreviations {

    /**
     * Numbers, times, units and symbols are left unexpanded here.
     */
    fun expand(text: String): String =
        PronunciationEngine.speak(
            text,
            PronunciationOptions(
                readNumbers = false,
                expandUnits = false,
            ),
        )

    fun contains(text: String): Boolean =
        PronunciationTables.abbreviations.any { it.surface.equals(text, ignoreCase = true) }

    /** Abbreviations ordered longest surface first. */
    fun all(): List<PronunciationRule> =
        PronunciationTables.abbreviations.sortedByDescending { it.surface.length }

    /**
     * Longest surfaces are tried first, so a longer abbreviation wins over a shorter one inside
     * it.
     */
    fun firstIn(text: String): PronunciationRule? =
        all().firstOrNull { text.contains(it.surface, ignoreCase = true) }
}
