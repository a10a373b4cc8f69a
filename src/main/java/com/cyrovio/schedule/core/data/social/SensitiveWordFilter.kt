package com.cyrovio.schedule.core.data.social

class SensitiveWordFilter(
    val maskedWords: List<String> = DEFAULT_MASKED,
    val blockedWords: List<String> = DEFAULT_BLOCKED,
) {
    /**
     * True when [input] contains any masked or blocked word (the same sets [scan] checks), compared in
     * canonical form.
     */
    fun containsSensitive(input: String): Boolean {
        if (input.isBlank()) return false
        val canon = input.canonical()
        // Both sides drop non-alphanumerics, so "代写 作业" matches "代写作业". A word with no letters or
        // digits matches every non-blank input.
        return (maskedWords + blockedWords).any { w -> canon.contains(w.canonical()) }
    }

    fun scan(input: String): SensitiveScan {
        if (input.isBlank()) return SensitiveScan(input, emptyList(), SensitiveLevel.CLEAN)
        val canon = input.canonical()
        val maskedHits = maskedWords.filter { canon.contains(it.canonical()) }
        val blockedHits = blockedWords.filter { canon.contains(it.canonical()) }
        // Blocked hits come first, and distinct() masks a word listed in both sets only once.
        val allHits = (blockedHits + maskedHits).distinct()
        if (allHits.isEmpty()) return SensitiveScan(input, emptyList(), SensitiveLevel.CLEAN)

        var masked = input
        for (w in allHits) masked = maskWord(masked, w)
        val level = if (blockedHits.isNotEmpty()) SensitiveLevel.BLOCKED else SensitiveLevel.MASKED
        return SensitiveScan(masked, allHits, level)
    }

    /** Replaces [word] in [input] case-insensitively with as many `*` as the word has characters. Separator runs
     *  ([SEP]) may appear between the word's characters and are masked along with it. */
    fun maskWord(input: String, word: String): String {
        if (word.isEmpty()) return input
        // "废物" becomes "废" + SEP + "物", so "废 。物" collapses to "**" because the stars count only
        // the word's characters.
        val tolerant = word.map { Regex.escape(it.toString()) }.joinToString(SEP)
        return Regex(tolerant, RegexOption.IGNORE_CASE).replace(input) { "*".repeat(word.length) }
    }

    private fun String.canonical(): String {
        val sb = StringBuilder(length)
        for (c in this) {
            val n = when {
                // The range 0xFF01–0xFF5E minus 0xFEE0 lands on ASCII 0x21–0x7E, e.g. 'Ａ' (0xFF21)
                // → 'A' (0x41).
                c.code in 0xFF01..0xFF5E -> (c.code - 0xFEE0).toChar()      // fullwidth → ascii
                c == '　' -> ' '                        // ideographic space
                else -> c
            }
            if (n.isLetterOrDigit()) sb.append(n.lowercaseChar())           // keep only letters and digits, lowercased
        }
        return sb.toString()
    }

    companion object {
        // Rude but speakable → mask; serious / fraud / advertising → block.
        val DEFAULT_MASKED = listOf("傻逼", "废物", "垃圾人", "去死", "滚蛋")
        val DEFAULT_BLOCKED = listOf("代考", "代写作业", "博彩", "广告投放", "加微信领")

        /** Separator run allowed between a word's chars: any character that is not a letter or decimal digit,
         *  matching what [canonical] drops. */
        private const val SEP = "[^\\p{L}\\p{Nd}]*"
    }
}
