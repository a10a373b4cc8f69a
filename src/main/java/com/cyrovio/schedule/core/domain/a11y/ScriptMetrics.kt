package com.cyrovio.schedule.core.domain.a11y

/**
 * Pure script-aware text classification and measurement.
 *
 * CJK ideographs/kana/hangul occupy one full em each; Latin/digits are narrower
 * and context-dependent; punctuation width depends on whether it is the CJK
 * full-width form.  This is an approximation — the exact glyph advances are the
 * platform text layout's job.
 */
object ScriptMetrics {

    /** Dominant script of a single [ch]. */
    fun classify(ch: Char): ScriptClass = when {
        // Whitespace is tested first, so the ideographic space U+3000 classifies as Space, not as
        // part of the CJK punctuation block below.
        ch.isWhitespace() -> ScriptClass.Space
        ch in '0'..'9' -> ScriptClass.Digit
        ch in 'A'..'Z' || ch in 'a'..'z' -> ScriptClass.Latin
        // CJK Unified Ideographs + ext-A + compatibility ideographs.
        ch in '\u4e00'..'\u9fff' -> ScriptClass.Han
        ch in '\u3400'..'\u4dbf' -> ScriptClass.Han
        ch in '\uf900'..'\ufaff' -> ScriptClass.Han
        // Hiragana + Katakana.
        ch in '\u3040'..'\u309f' -> ScriptClass.Kana
        ch in '\u30a0'..'\u30ff' -> ScriptClass.Kana
        // Hangul syllables.
        ch in '\uac00'..'\ud7af' -> ScriptClass.Hangul
        ch in CjkPunctuation -> ScriptClass.Punctuation
        ch in ExtraPunctuation -> ScriptClass.Punctuation
        ch in '\u3000'..'\u303f' -> ScriptClass.Punctuation // CJK punctuation block
        ch in '\uff00'..'\uff65' -> ScriptClass.Punctuation // halfwidth/fullwidth forms punctuation
        ch in AsciiPunctuation -> ScriptClass.Punctuation
        else -> ScriptClass.Symbol
    }

    /** True when [ch] renders at one em width (CJK-class glyph). */
    fun isFullWidth(ch: Char): Boolean = when (classify(ch)) {
        ScriptClass.Han, ScriptClass.Kana, ScriptClass.Hangul -> true
        // Punctuation is full-width when it is in CjkPunctuation or at U+3000 and above, except
        // "·". ASCII and ExtraPunctuation marks such as × fall below 0x3000, so they stay narrow.
        ScriptClass.Punctuation -> ch !in NarrowCjkPunctuation &&
                (ch in CjkPunctuation || ch.code >= 0x3000)
        ScriptClass.Digit, ScriptClass.Latin, ScriptClass.Space, ScriptClass.Symbol -> false
    }

    /** Approximate width in em (1 em = font size). */
    fun widthEm(ch: Char): Float = when (classify(ch)) {
        ScriptClass.Han, ScriptClass.Kana, ScriptClass.Hangul -> 1.0f
        ScriptClass.Digit -> 0.55f
        ScriptClass.Latin -> if (ch.isUpperCase()) 0.66f else 0.52f
        // Example: "中A," measures 1.0 + 0.66 + 0.30 = 1.96 em.
        ScriptClass.Punctuation -> if (isFullWidth(ch)) 1.0f else 0.30f
        ScriptClass.Space -> 0.28f
        ScriptClass.Symbol -> 0.60f
    }

    /** Approximate width of [text] in em. */
    fun measureEm(text: String): Float {
        var total = 0f
        for (ch in text) total += widthEm(ch)
        return total
    }

    /** Approximate width of [text] in dp for a font of [fontSizeSp] at [fontScale]. */
    fun measureDp(text: String, fontSizeSp: Float, fontScale: Float = 1f): Float =
        measureEm(text) * fontSizeSp * fontScale.coerceIn(0.85f, 2.0f)

    /**
     * Splits [text] into contiguous same-script runs.
     */
    fun splitRuns(text: String): List<ScriptRun> {
        if (text.isEmpty()) return emptyList()
        val runs = mutableListOf<ScriptRun>()
        var start = 0
        var current = classify(text[0])
        // Runs to text.length inclusive so the null at the end flushes the last run, then breaks.
        // Example: "ab12" gives ("ab", Latin, 0, 2) and ("12", Digit, 2, 4).
        for (i in 1..text.length) {
            val next = if (i < text.length) classify(text[i]) else null
            if (next != current) {
                runs += ScriptRun(text.substring(start, i), current, start, i)
                start = i
                current = next ?: break
            }
        }
        return runs
    }

    /** True when [text] mixes CJK and Latin (or digit) scripts. */
    fun isMixed(text: String): Boolean {
        var sawFull = false
        var sawHalf = false
        for (ch in text) {
            if (ch.isWhitespace()) continue
            // Narrow punctuation and symbols count as half-width, so "中," is mixed.
            if (isFullWidth(ch)) sawFull = true else sawHalf = true
            if (sawFull && sawHalf) return true
        }
        return false
    }

    /** Dominant (most frequent non-space) script class in [text]. */
    fun dominantClass(text: String): ScriptClass {
        val counts = HashMap<ScriptClass, Int>()
        for (ch in text) {
            if (ch.isWhitespace()) continue
            val c = classify(ch)
            counts[c] = (counts[c] ?: 0) + 1
        }
        // Empty or all-whitespace text yields Space. Ties resolve by HashMap iteration order, not
        // by position in the text.
        return counts.maxByOrNull { it.value }?.key ?: ScriptClass.Space
    }

    /** Counts how many characters of [text] are full-width. */
    fun fullWidthCount(text: String): Int = text.count { isFullWidth(it) }

    /** Counts how many characters of [text] are half-width (Latin/digit/symbol). */
    fun halfWidthCount(text: String): Int = text.count { !it.isWhitespace() && !isFullWidth(it) }

    /**
     * Estimates how many [fontSizeSp] characters of [sample] fit in
     * [availableWidthDp] at [fontScale].  Returns 0 for a non-positive width or
     * font size, otherwise at least 1.
     */
    fun charsPerLine(
        availableWidthDp: Float,
        fontSizeSp: Float,
        sample: String,
        fontScale: Float = 1f,
    ): Int {
        if (availableWidthDp <= 0f || fontSizeSp <= 0f) return 0
        // Average dp per character of the sample, with the scale clamped to 0.85..2.0 as in
        // measureDp. Example: sample "中文" at 14sp, scale 1, gives 2.0 × 14 / 2 = 14dp, so 300dp
        // fits 21 characters.
        val avgDp = measureEm(sample) * fontSizeSp * fontScale.coerceIn(0.85f, 2.0f) /
                sample.length.coerceAtLeast(1)
        // An empty sample measures 0 em, so this returns 0 instead of dividing by zero.
        if (avgDp <= 0f) return 0
        return (availableWidthDp / avgDp).toInt().coerceAtLeast(1)
    }

    const val CjkPunctuation = "，。、；：？！“”‘’（）《》【】〔〕…—～〈〉「」『』"
    const val ExtraPunctuation = "·×÷°±"
    const val NarrowCjkPunctuation = "·"
    const val AsciiPunctuation = "!\"#\$%&'()*+,-./:;<=>?@[\\]^_`{|}~"
}
