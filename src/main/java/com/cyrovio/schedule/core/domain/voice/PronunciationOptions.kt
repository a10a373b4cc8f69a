/*
 * Switches for pronounce: output mode, which rule kinds run, and the length cap above which Ssml
 * mode falls back to plain output.
 */
package com.cyrovio.schedule.core.domain.voice

data class PronunciationOptions(
    val mode: PronunciationMode = PronunciationMode.Plain,
    val expandAbbreviations: Boolean = true,
    val expandAcronyms: Boolean = true,
    val expandUnits: Boolean = true,
    val applyPolyphones: Boolean = true,
    val readNumbers: Boolean = true,
    val ssmlMaxChars: Int = 4_000,
) {
    companion object {
        val Default = PronunciationOptions()
        /**
         * Same as Default, but digits are copied through unread.
         */
        val PlainNoNumbers = PronunciationOptions(readNumbers = false)
        val Ssml = PronunciationOptions(mode = PronunciationMode.Ssml)
    }
}
