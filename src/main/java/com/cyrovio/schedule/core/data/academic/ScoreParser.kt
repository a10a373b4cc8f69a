/*
 * Turns grade text into numbers: numeric scores, level words mapped to fixed base scores, and
 * grade points limited to 0 to 5. parseScoreOrLevel tries the numeric parse first and falls back
 * to level words, so text such as 85 never reaches the word table.
 */
package com.cyrovio.schedule.core.data.academic

/**
 * 分数解析器。
 */
object ScoreParser {

    private val LEVEL_WORDS: Map<String, GradeLevel> = mapOf(
        "不及格" to GradeLevel.Fail, "不合格" to GradeLevel.Fail, "未通过" to GradeLevel.Fail,
        "优秀" to GradeLevel.Excellent, "优" to GradeLevel.Excellent,
        "良好" to GradeLevel.Good, "良" to GradeLevel.Good, "上" to GradeLevel.Good,
        "中等" to GradeLevel.Fair, "中" to GradeLevel.Fair,
        "及格" to GradeLevel.Pass, "合格" to GradeLevel.Pass, "通过" to GradeLevel.Pass, "及" to GradeLevel.Pass,
    )

    private val LEVEL_SCORE: Map<GradeLevel, Double> = mapOf(
        GradeLevel.Excellent to 95.0,
        GradeLevel.Good to 85.0,
        GradeLevel.Fair to 75.0,
        GradeLevel.Pass to 65.0,
        GradeLevel.Fail to 0.0,
    )

    /**
     * 解析数字分数。
     */
    fun parseScore(text: String): Double? {
        val t = text.trim()
        if (t.isEmpty()) return null
        // A whole-text number must be finite; NaN or Infinity text yields null instead of falling
        // through to the prefix match.
        t.toDoubleOrNull()?.let {
            return if (it.isFinite()) it else null
        }
        // Otherwise a leading number is taken, so 88分 gives 88.0, while text that does not start
        // with a digit or minus sign gives null.
        val match = Regex("""^(-?\d+(?:\.\d+)?)""").find(t) ?: return null
        return match.groupValues[1].toDoubleOrNull()
    }

    /**
     * 解析等级文字。
     */
    fun parseLevel(text: String): GradeLevel? {
        val t = text.trim()
        if (t.isEmpty()) return null
        LEVEL_WORDS[t]?.let { return it }
        // Entries are scanned in listed order, so the first listed word found in the text decides
        // the level; the fail words come first, as the pass words occur inside them.
        for ((word, level) in LEVEL_WORDS) {
            if (t.contains(word)) return level
        }
        return null
    }

    /**
     * 解析分数（数字或等级文字）。
     */
    fun parseScoreOrLevel(text: String): Double? {
        parseScore(text)?.let { return it }
        val level = parseLevel(text) ?: return null
        // Example: 良好 maps to Good and so returns 85.0.
        return LEVEL_SCORE[level]
    }

    /**
     * 解析绩点。
     */
    fun parsePoint(text: String): Double? {
        val t = text.trim()
        if (t.isEmpty()) return null
        val n = t.toDoubleOrNull() ?: return null
        // Non-numeric, non-finite or out-of-range points yield null; a value such as 3.7 is
        // returned unchanged.
        return if (n.isFinite() && n in 0.0..5.0) n else null
    }

    /**
     * 等级对应的基准分。
     */
    fun levelScore(level: GradeLevel): Double = LEVEL_SCORE[level] ?: 0.0
}
