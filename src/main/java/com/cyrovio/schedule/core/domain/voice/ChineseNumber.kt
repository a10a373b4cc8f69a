/*
 * Converts between Arabic numbers and Chinese numerals in both directions. cardinal and year turn
 * an Int into spoken Chinese text, and toIntOrNull parses Chinese or Arabic text back into an Int.
 * The per-character tables valueOf, digitOf and unitValue are shared by these converters.
 */
package com.cyrovio.schedule.core.domain.voice

internal object ChineseNumber {
    val digits = listOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
    val units = listOf("", "十", "百", "千")

    /**
     * Reads a year digit by digit, so 2024 becomes 二零二四.
     */
    fun year(value: Int): String = digitsOf(value.toString())

    fun cardinal(value: Int): String {
        if (value < 0) return "负${cardinal(-value)}"
        if (value == 0) return "零"
        // Values of ten thousand or more are read digit by digit instead of with units.
        if (value >= 10_000) return digitsOf(value.toString())

        val out = StringBuilder()
        var remaining = value
        var previousWasZero = false
        for (i in units.indices.reversed()) {
            val base = when (i) {
                3 -> 1000
                2 -> 100
                1 -> 10
                else -> 1
            }
            val digit = remaining / base
            remaining %= base
            when {
                // A zero only marks a pending 零 once something has been written. Leading zeros
                // therefore vanish, and trailing zeros never emit one: 1005 gives 一千零五, while 1000
                // gives 一千.
                digit == 0 -> previousWasZero = out.isNotEmpty()
                else -> {
                    if (previousWasZero) out.append('零')
                    previousWasZero = false
                    // A leading ten drops its 一, so 12 gives 十二 while 112 gives 一百一十二.
                    if (!(base == 10 && digit == 1 && out.isEmpty())) out.append(digits[digit])
                    out.append(units[i])
                }
            }
        }
        return out.toString()
    }

    fun digitsOf(text: String): String = buildString {
        for (ch in text) {
            when {
                digitOf(ch) != null -> append(digitOf(ch))
                ch.isDigit() -> append(ch)
                // Whitespace is dropped, and any other character passes through unchanged.
                !ch.isWhitespace() -> append(ch)
            }
        }
    }

    // Accepts plain Arabic digits, or Chinese numerals optionally combined with 十/百/千 units.
    fun toIntOrNull(raw: String): Int? {
        // Strips surrounding whitespace, then any 第 or 个 at either end.
        val trimmed = raw.trim().trim(*charArrayOf('第', '个'))
        if (trimmed.isEmpty()) return null
        if (trimmed.all { it.isDigit() }) return trimmed.toIntOrNull()

        var section = 0
        var number = 0
        var digitBuilder = StringBuilder()
        var sawUnit = false

        for (ch in trimmed) {
            val digit = valueOf(ch)
            if (digit != null) {
                digitBuilder.append(digit)
                number = digit
                continue
            }
            val unit = unitValue(ch)
            if (unit > 0) {
                sawUnit = true
                if (number == 0) number = 1
                // A unit with no digit before it counts as one. For 十二, 十 adds 10, then 二 leaves
                // number at 2, giving 12.
                section += number * unit
                digitBuilder = StringBuilder()
                number = 0
            }
        }
        // With no unit the digits are concatenated, so 二零二四 parses as 2024. Characters that are
        // neither digits nor units are ignored.
        return if (sawUnit) section + number else digitBuilder.toString().toIntOrNull()
    }

    fun valueOf(c: Char): Int? = when (c) {
        '零', '〇' -> 0
        '一', '壹' -> 1
        '二', '两', '贰' -> 2
        '三', '叁' -> 3
        '四', '肆' -> 4
        '五', '伍' -> 5
        '六', '陆' -> 6
        '七', '柒' -> 7
        '八', '捌' -> 8
        '九', '玖' -> 9
        else -> null
    }

    fun digitOf(c: Char): String? = when (c) {
        '0' -> "零"
        '1' -> "一"
        '2' -> "二"
        '3' -> "三"
        '4' -> "四"
        '5' -> "五"
        '6' -> "六"
        '7' -> "七"
        '8' -> "八"
        '9' -> "九"
        else -> null
    }

    private fun unitValue(c: Char): Int = when (c) {
        '千', '仟' -> 1000
        '百', '佰' -> 100
        '十', '拾' -> 10
        else -> 0
    }
}
