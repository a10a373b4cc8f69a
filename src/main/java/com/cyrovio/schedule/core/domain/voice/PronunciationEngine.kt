/*
 * Rewrites display text into speakable text for speech output. pronounce walks the text left to
 * right, and at each position tries table rules first, then numbers, then polyphone characters,
 * and otherwise copies the character. It writes to a plain builder and, in SSML mode, to an
 * escaped SSML builder in step. Each rewrite is recorded with its start offset in the original
 * text, and uppercase runs that were not expanded as acronyms are collected afterwards.
 */
package com.cyrovio.schedule.core.domain.voice

object PronunciationEngine {
    fun pronounce(
        text: String,
        options: PronunciationOptions = PronunciationOptions.Default,
    ): PronunciationResult {
        if (text.isEmpty()) {
            // Empty input in SSML mode still yields an empty speak element, unlike over-long
            // input, which yields an empty ssml string.
            val emptySsml = if (options.mode == PronunciationMode.Ssml) "<speak></speak>" else ""
            return PronunciationResult(
                original = "",
                spoken = "",
                ssml = emptySsml,
                applied = emptyList(),
                unknownAcronyms = emptyList(),
            )
        }

        // Text longer than ssmlMaxChars silently drops to plain output, so ssml ends up empty
        // and callers must fall back to spoken.
        val useSsml = options.mode == PronunciationMode.Ssml &&
            text.length <= options.ssmlMaxChars
        val plainBuilder = StringBuilder(text.length + 16)
        val ssmlBuilder = StringBuilder(text.length + 32)
        if (useSsml) ssmlBuilder.append("<speak>")
        val appliedList = mutableListOf<AppliedPronunciation>()

        // Kinds other than the three gated ones stay enabled whatever the options say. Filtering
        // once here keeps the per-position loop from rechecking flags.
        val rules = PronunciationTables.rules.filter { rule ->
            when (rule.kind) {
                PronunciationKind.CourseAbbreviation -> options.expandAbbreviations
                PronunciationKind.Acronym -> options.expandAcronyms
                PronunciationKind.Unit, PronunciationKind.Symbol -> options.expandUnits
                else -> true
            }
        }

        var index = 0
        // Every branch appends, advances index and continues, so exactly one of rule, number,
        // polyphone or plain copy handles a position, in that priority.
        while (index < text.length) {
            val matched = firstRuleAt(text, index, rules)
            if (matched != null) {
                plainBuilder.append(matched.spoken)
                if (useSsml) ssmlBuilder.append(escapeXml(matched.spoken))
                appliedList += AppliedPronunciation(
                    ruleId = matched.id,
                    surface = matched.surface,
                    spoken = matched.spoken,
                    kind = matched.kind,
                    start = index,
                )
                // firstRuleAt skips empty surfaces, so index always moves forward here.
                index += matched.surface.length
                continue
            }

            if (options.readNumbers) {
                val number = NumberSpeaker.matchAt(text, index)
                if (number != null) {
                    plainBuilder.append(number.spoken)
                    if (useSsml) ssmlBuilder.append(escapeXml(number.spoken))
                    appliedList += AppliedPronunciation(
                        ruleId = number.kind,
                        surface = text.substring(index, index + number.length),
                        spoken = number.spoken,
                        kind = PronunciationKind.Number,
                        start = index,
                    )
                    index += number.length
                    continue
                }
            }

            val ch = text[index]
            val polyphone = if (options.applyPolyphones) {
                PronunciationTables.polyphoneFor(ch.toString())
            } else {
                null
            }
            if (polyphone != null) {
                // The plain output keeps the character unchanged. Only the SSML gets a pinyin
                // phoneme, and the chosen pinyin is also recorded in applied.
                val reading = pickReading(text, index, polyphone)
                plainBuilder.append(ch)
                if (useSsml) {
                    ssmlBuilder.append(
                        "<phoneme alphabet=\"pinyin\" ph=\"${escapeXml(reading.ssmlPinyin)}\">" +
                            escapeXml(ch.toString()) +
                            "</phoneme>",
                    )
                }
                appliedList += AppliedPronunciation(
                    ruleId = "polyphone.$ch",
                    surface = ch.toString(),
                    spoken = ch.toString(),
                    kind = PronunciationKind.Polyphone,
                    start = index,
                    pinyin = reading.pinyin,
                )
                index++
                continue
            }

            plainBuilder.append(ch)
            if (useSsml) ssmlBuilder.append(escapeXml(ch.toString()))
            index++
        }

        if (useSsml) ssmlBuilder.append("</speak>")

        val plain = plainBuilder.toString()
        // This local named spoken holds the SSML markup and is passed as ssml, while plain is what
        // the result returns as spoken.
        val spoken = if (useSsml) ssmlBuilder.toString() else ""
        val unknown = if (options.expandAcronyms) {
            findUnknownAcronyms(text, appliedList)
        } else {
            emptyList()
        }
        return PronunciationResult(
            original = text,
            spoken = plain,
            ssml = spoken,
            applied = appliedList,
            unknownAcronyms = unknown,
        )
    }

    /** The spoken (plain) text after the table, number and polyphone rules. */
    fun speak(text: String, options: PronunciationOptions = PronunciationOptions.Default): String =
        pronounce(text, options).spoken

    private fun firstRuleAt(
        text: String,
        index: Int,
        rules: List<PronunciationRule>,
    ): PronunciationRule? {
        // Rules are tried in table order, and the first one that passes every check wins. An
        // earlier, shorter surface therefore shadows a later, longer one at the same position.
        for (rule in rules) {
            if (rule.surface.isEmpty()) continue
            if (index + rule.surface.length > text.length) continue
            if (!text.regionMatches(index, rule.surface, 0, rule.surface.length, ignoreCase = !rule.caseSensitive)) {
                continue
            }
            if (rule.wholeWord && !wordBoundaryOk(text, index, rule.surface)) continue
            // An abbreviation whose full name already stands here (编译 in 编译原理) is left as it is.
            if (rule.kind == PronunciationKind.CourseAbbreviation && text.startsWith(rule.spoken, index, ignoreCase = true)) continue
            // The before and after contexts are matched case-sensitively against all the text
            // before or after the match, not just the neighbouring characters.
            if (rule.before != null && !text.substring(0, index).endsWith(rule.before)) continue
            if (rule.after != null && !text.substring(index + rule.surface.length).startsWith(rule.after)) {
                continue
            }
            return rule
        }
        return null
    }

    /**
     * A boundary is needed only for surfaces that start and end with a letter or digit, and a
     * neighbour counts as a boundary unless it is an ASCII letter or digit. For the surface AI,
     * both sides pass in AI课, while in MAIN the M on the left fails.
     */
    private fun wordBoundaryOk(text: String, index: Int, surface: String): Boolean {
        if (!surface.first().isLetterOrDigit() || !surface.last().isLetterOrDigit()) return true
        val left = index == 0 || !text[index - 1].isAsciiWordChar()
        val rightIndex = index + surface.length
        val right = rightIndex >= text.length || !text[rightIndex].isAsciiWordChar()
        return left && right
    }

    private fun Char.isAsciiWordChar(): Boolean = isLetterOrDigit() && this.code < 128

    /**
     * Keeps readings whose before text ends the preceding text and whose after text begins the
     * following text, and a null context always matches. With no match, the default reading is
     * used. Example: at equal priority, a reading with context length 2 beats one with length 1.
     */
    private fun pickReading(text: String, index: Int, entry: PolyphoneEntry): PolyphoneReading {
        val before = text.substring(0, index)
        val after = text.substring(index + 1)
        val matched = entry.readings.filter { reading ->
            val beforeOk = reading.before == null || before.endsWith(reading.before)
            val afterOk = reading.after == null || after.startsWith(reading.after)
            beforeOk && afterOk
        }
        // Highest priority wins; ties go to the reading with the longer context.
        return matched.maxWithOrNull(
            compareBy<PolyphoneReading> { reading -> reading.priority }
                .thenBy { reading -> reading.before?.length.orZero() + reading.after?.length.orZero() },
        ) ?: entry.defaultReading
    }

    private fun findUnknownAcronyms(
        text: String,
        applied: List<AppliedPronunciation>,
    ): List<String> {
        // Only surfaces applied as Acronym count as known, compared in uppercase, so an uppercase
        // run rewritten by another rule kind is still reported.
        val knownSurfaces = applied
            .filter { it.kind == PronunciationKind.Acronym }
            .map { it.surface.uppercase() }
            .toSet()
        return UPPER_ACRONYM.findAll(text)
            .map { it.value }
            .filter { token -> token !in knownSurfaces && token.length >= 2 }
            .distinct()
            .toList()
    }

    private fun Int?.orZero(): Int = this ?: 0

    /**
     * Quotes are escaped as well as angle brackets and ampersands, so the result also fits inside
     * the double-quoted ph attribute.
     */
    fun escapeXml(text: String): String =
        buildString(text.length) {
            for (ch in text) {
                when (ch) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '"' -> append("&quot;")
                    '\'' -> append("&apos;")
                    else -> append(ch)
                }
            }
        }

    /**
     * The pattern has no word boundaries, so in ABc the run AB is found, and a run of ten capitals
     * splits into runs of eight and two.
     */
    private val UPPER_ACRONYM = Regex("[A-Z]{2,8}")
}
