package com.cyrovio.schedule.core.domain.a11y

/**
 * Pure text truncation helpers that keep text inside a character budget.
 */
object TextTruncator {

    const val Ellipsis = "…"

    /**
     * Truncates [text] so it fits within [maxChars] characters.  When the text is
     * longer, the [mode] decides which end is sacrificed:
     *  - [TruncationMode.Tail]   keeps the start, drops the end (default).
     *  - [TruncationMode.Head]   keeps the end, drops the start.
     *  - [TruncationMode.Middle] keeps both ends, drops the middle.
     *  - [TruncationMode.Clip]   hard cut with no ellipsis.
     */
    fun truncate(
        text: String,
        maxChars: Int,
        mode: TruncationMode = TruncationMode.Tail,
    ): String {
        if (maxChars <= 0) return ""
        if (text.length <= maxChars) return text
        // Clip is handled before one character is reserved for the ellipsis, so it keeps all
        // maxChars characters.
        if (mode == TruncationMode.Clip) return text.substring(0, maxChars)
        // With room for one character, only the ellipsis fits.
        if (maxChars == 1) return Ellipsis
        val budget = maxChars - 1 // reserve one char for the ellipsis.
        return when (mode) {
            TruncationMode.Head -> Ellipsis + text.substring(text.length - budget)
            TruncationMode.Middle -> {
                // The left side gets maxChars / 2 and the right side gets the rest. Example:
                // "abcdefghij" with 5 gives left 2, right 2, "ab…ij".
                val left = maxChars / 2
                val right = budget - left
                text.substring(0, left) + Ellipsis + text.substring(text.length - right)
            }
            TruncationMode.Tail -> text.substring(0, budget) + Ellipsis
            TruncationMode.Clip -> text.substring(0, maxChars)
        }
    }

    /**
     * Truncates [text] to fit a multi-line block: at most [maxLines] lines of
     * [charsPerLine] characters each.
     */
    fun fit(
        text: String,
        maxLines: Int,
        charsPerLine: Int,
        mode: TruncationMode = TruncationMode.Tail,
    ): String {
        if (charsPerLine <= 0) return ""
        // The product is taken as a Long and capped at Int.MAX_VALUE, so large line counts cannot overflow.
        // Zero or negative counts become one line.
        val lines = maxLines.coerceAtLeast(1)
        val cap = (lines.toLong() * charsPerLine).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return truncate(text, cap, mode)
    }

    /** True when [text] has at most [maxChars] characters. */
    fun fits(text: String, maxChars: Int): Boolean = text.length <= maxChars

    /**
     * Collapses whitespace and newlines so content reads on a single spoken line,
     * and trims the ends.
     */
    fun forSpeech(text: String): String =
        text.replace('\n', ' ').replace('\r', ' ').replace(Regex("\\s+"), " ").trim()
}
