/*
 * Chooses a polyphonic character's reading from its surrounding text and marks readings inline;
 * both steps use entries from PronunciationTables.
 */
package com.cyrovio.schedule.core.domain.voice

/** 多音字查询与上下文选音。 */
object PolyphoneLookup {

    fun entry(char: String): PolyphoneEntry? = PronunciationTables.polyphoneFor(char)

    fun readingAt(text: String, charIndex: Int): PolyphoneReading? {
        val char = text.getOrNull(charIndex)?.toString() ?: return null
        val entry = PronunciationTables.polyphoneFor(char) ?: return null
        val before = text.substring(0, charIndex)
        val after = text.substring(charIndex + 1)
        // A reading applies only if its before text ends the preceding text and its after text
        // starts the following text, where null matches anything. The highest priority wins, the
        // first listed on a tie, and if none fits the entry default is used.
        return entry.readings
            .filter { reading ->
                (reading.before == null || before.endsWith(reading.before)) &&
                    (reading.after == null || after.startsWith(reading.after))
            }
            .maxByOrNull { it.priority }
            ?: entry.defaultReading
    }

    fun annotate(text: String): String {
        val result = PronunciationEngine.pronounce(
            text,
            PronunciationOptions(
                expandAcronyms = false,
                readNumbers = false,
                expandUnits = false,
                expandAbbreviations = false,
            ),
        )
        // Other expansions are off. Polyphone results are keyed by start offset and matched
        // against input indices, and the pinyin is appended in fullwidth brackets.
        val readings = result.applied
            .filter { it.kind == PronunciationKind.Polyphone }
            .associateBy { it.start }
        val out = StringBuilder()
        text.forEachIndexed { index, c ->
            out.append(c)
            val pinyin = readings[index]?.pinyin
            if (pinyin != null) {
                out.append("（").append(pinyin).append("）")
            }
        }
        return out.toString()
    }
}
