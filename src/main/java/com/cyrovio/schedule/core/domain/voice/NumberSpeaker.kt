/*
 * Rewrites digits in Chinese text into spoken Chinese for speech output. matchAt tries a fixed
 * sequence of regexes, each anchored at the given index, and a failed range check falls through to
 * the next pattern. read walks the text left to right, substituting each match and copying other
 * characters unchanged. The time, decimal and integer helpers build the spoken forms on top of
 * ChineseNumber.
 */
package com.cyrovio.schedule.core.domain.voice

import kotlin.text.MatchResult
import kotlin.text.Regex

/** 数字/日期/编号/百分比/时间的朗读识别与中文口语化转换。 */
object NumberSpeaker {

    private val datePattern = Regex("""(\d{4})-(\d{1,2})-(\d{1,2})""")
    /**
     * The accepted separators here and in rangePattern are hyphen, tilde, fullwidth tilde, em dash
     * and en dash, with optional spaces around them.
     */
    private val timeRangePattern = Regex("""(\d{1,2}):(\d{2})\s*[-~～—–]\s*(\d{1,2}):(\d{2})""")
    private val timePattern = Regex("""(\d{1,2}):(\d{2})""")
    private val percentPattern = Regex("""(\d+(?:\.\d+)?)\s*%""")
    private val rangePattern = Regex("""(\d{1,3})\s*[-~～—–]\s*(\d{1,3})""")
    private val decimalPattern = Regex("""(\d+)\.(\d+)""")
    private val integerPattern = Regex("""\d+""")

    private class Attempt(val match: MatchResult, val kind: String)

    /**
     * find may return a later occurrence, which is rejected, so a pattern counts only when its
     * match begins exactly at index.
     */
    private fun attempt(pattern: Regex, text: String, index: Int, kind: String): Attempt? {
        val match = pattern.find(text, index)
        return if (match != null && match.range.first == index) Attempt(match, kind) else null
    }

    /** 若 [index] 处为可朗读的数字/日期/时间/百分比/编号，返回对应替换；否则 null。 */
    fun matchAt(text: String, index: Int): NumberMatch? {
        // Only a digit can start a match, so read copies every other character as is.
        if (index !in text.indices || !text[index].isDigit()) return null

        // Order matters: date comes before range so that 2024-05-01 is read as one date, and
        // timeRange comes before time so that 9:00-10:30 is not cut after the first time.
        attempt(datePattern, text, index, "date")?.let {
            val year = it.match.groupValues[1]
            val month = it.match.groupValues[2].toIntOrNull() ?: return@let
            val day = it.match.groupValues[3].toIntOrNull() ?: return@let
            // Only the ranges are checked, so 2024-02-31 is still read as a date, while a month of
            // 13 falls through to the later patterns.
            if (month !in 1..12 || day !in 1..31) return@let
            return NumberMatch(
                it.match.value.length,
                "${ChineseNumber.year(year.toInt())}年${ChineseNumber.cardinal(month)}月${ChineseNumber.cardinal(day)}日",
                "number.date",
            )
        }
        attempt(timeRangePattern, text, index, "timeRange")?.let {
            val h1 = it.match.groupValues[1].toIntOrNull() ?: return@let
            val m1 = it.match.groupValues[2].toIntOrNull() ?: return@let
            val h2 = it.match.groupValues[3].toIntOrNull() ?: return@let
            val m2 = it.match.groupValues[4].toIntOrNull() ?: return@let
            if (h1 !in 0..23 || h2 !in 0..23 || m1 !in 0..59 || m2 !in 0..59) return@let
            return NumberMatch(it.match.value.length, "${time(h1, m1)}到${time(h2, m2)}", "number.timeRange")
        }
        attempt(timePattern, text, index, "time")?.let {
            val hour = it.match.groupValues[1].toIntOrNull() ?: return@let
            val minute = it.match.groupValues[2].toIntOrNull() ?: return@let
            if (hour !in 0..23 || minute !in 0..59) return@let
            return NumberMatch(it.match.value.length, time(hour, minute), "number.time")
        }
        attempt(percentPattern, text, index, "percent")?.let {
            val value = it.match.groupValues[1]
            // A whole percentage uses cardinal, while 12.5% fails toIntOrNull and goes through
            // decimal.
            val spoken = value.toIntOrNull()?.let { n -> ChineseNumber.cardinal(n) } ?: decimal(value)
            return NumberMatch(it.match.value.length, "百分之$spoken", "number.percent")
        }
        attempt(rangePattern, text, index, "range")?.let {
            val n1 = it.match.groupValues[1].toIntOrNull() ?: return@let
            val n2 = it.match.groupValues[2].toIntOrNull() ?: return@let
            return NumberMatch(
                it.match.value.length,
                "${ChineseNumber.cardinal(n1)}到${ChineseNumber.cardinal(n2)}",
                "number.range",
            )
        }
        attempt(decimalPattern, text, index, "decimal")?.let {
            return NumberMatch(it.match.value.length, decimal(it.match.value), "number.decimal")
        }
        attempt(integerPattern, text, index, "integer")?.let {
            return NumberMatch(it.match.value.length, integer(it.match.value), "number.integer")
        }
        return null
    }

    /** 把整段文本中的数字转换为可朗读的中文口语形式。 */
    fun read(text: String): String {
        val out = StringBuilder()
        var i = 0
        // Each match is consumed whole, and integerPattern takes any digit run, so a scan never
        // restarts in the middle of a number.
        while (i < text.length) {
            val m = matchAt(text, i)
            if (m != null) {
                out.append(m.spoken)
                i += m.length
            } else {
                out.append(text[i])
                i++
            }
        }
        return out.toString()
    }

    fun time(hour: Int, minute: Int): String {
        // Hour 0 is spoken as 零点 directly. A one-digit minute such as 9:05 gets 零 before its
        // cardinal, and a zero minute is dropped.
        val hourText = if (hour == 0) "零点" else "${ChineseNumber.cardinal(hour)}点"
        return when {
            minute == 0 -> hourText
            minute < 10 -> "${hourText}零${ChineseNumber.cardinal(minute)}分"
            else -> "${hourText}${ChineseNumber.cardinal(minute)}分"
        }
    }

    fun decimal(raw: String): String {
        val parts = raw.split('.')
        // Input without exactly one dot is read as an integer.
        if (parts.size != 2) return integer(raw)
        val intPart = parts[0].toIntOrNull() ?: 0
        // Trailing fractional zeros are removed, so 3.50 reads its fraction as 5 and 2.0 collapses
        // to cardinal(2).
        val frac = parts[1].trimEnd('0')
        return if (frac.isEmpty()) {
            ChineseNumber.cardinal(intPart)
        } else {
            "${ChineseNumber.cardinal(intPart)}点${ChineseNumber.digitsOf(frac)}"
        }
    }

    /**
     * A digit run too large for Int is read digit by digit, and 07 still counts as two digits, so
     * it is read as cardinal(7).
     */
    fun integer(raw: String): String {
        val n = raw.toIntOrNull() ?: return ChineseNumber.digitsOf(raw)
        // 不超过两位的数字读作数量，更长的逐位读出。
        return if (raw.length <= 2) ChineseNumber.cardinal(n) else ChineseNumber.digitsOf(raw)
    }
}
