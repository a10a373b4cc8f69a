/*
 * Estimates text widths from per-character em widths, with no font engine, and uses those
 * estimates to fit text into poster boxes. The width-based truncation, wrapping and line-count
 * routines all compare against measure, so changing a width table or weight factor shifts every
 * layout result. The fitting routines first pass input through sanitize. wrap tokenizes each
 * paragraph, fills lines greedily, hard-breaks oversize tokens and calls truncate when the line
 * limit is exceeded.
 */
package com.cyrovio.schedule.core.domain.poster

import kotlin.math.ceil
import kotlin.math.max

/**
 * 海报文本宽度估算、截断与自动换行。
 *
 * 宽度按字符类别近似估算，对 CJK 友好。
 */
object PosterTextMetrics {

    /** 单字符相对字号的近似宽度（em 单位） */
    fun charWidthEm(ch: Char): Float {
        // Branch order matters: wide characters are tested before isDigit, so a fullwidth digit
        // gets 1.0 em, not 0.56.
        return when {
            ch == ' ' || ch == '\t' -> 0.30f
            ch == '\n' || ch == '\r' -> 0f
            isWide(ch) -> 1.0f
            ch.isDigit() -> 0.56f
            ch in 'a'..'z' -> 0.54f
            ch in 'A'..'Z' -> 0.62f
            ch in ",.;:'!|" -> 0.28f
            ch in "()-[]{}/\\" -> 0.36f
            ch == '·' || ch == '—' || ch == '–' -> 0.62f
            ch == '%' || ch == '@' || ch == '&' -> 0.78f
            else -> 0.56f
        }
    }

    /**
     * A match makes a character 1 em wide in charWidthEm and a separate break unit in tokenize.
     */
    fun isWide(ch: Char): Boolean {
        val code = ch.code
        return (code in 0x1100..0x115F) ||
            (code in 0x2E80..0xA4CF && code != 0x303F) ||
            (code in 0xAC00..0xD7A3) ||
            (code in 0xF900..0xFAFF) ||
            (code in 0xFE30..0xFE6F) ||
            (code in 0xFF00..0xFF60) ||
            (code in 0xFFE0..0xFFE6) ||
            (code in 0x20000..0x3FFFD)
    }

    /**
     * Applied after summing em widths, so Black text measures 6.5% wider than Regular for the same
     * string.
     */
    fun weightFactor(weight: PosterWeight): Float = when (weight) {
        PosterWeight.Regular -> 1.00f
        PosterWeight.Medium -> 1.01f
        PosterWeight.SemiBold -> 1.025f
        PosterWeight.Bold -> 1.045f
        PosterWeight.Black -> 1.065f
    }

    fun measure(
        text: String,
        sizePx: Float,
        weight: PosterWeight = PosterWeight.Regular,
        letterSpacingEm: Float = 0f
    ): Float {
        if (text.isEmpty() || sizePx <= 0f) return 0f
        // Letter spacing is added once per character except '\n', and negative spacing counts as
        // 0; "ab" at 20px Regular with 0.1 em spacing gives (0.54+0.54+0.2)×20 = 25.6 px.
        var sumEm = 0f
        var count = 0
        text.forEach { ch ->
            sumEm += charWidthEm(ch)
            if (ch != '\n') count += 1
        }
        sumEm += letterSpacingEm.coerceAtLeast(0f) * count
        return sumEm * sizePx * weightFactor(weight)
    }

    fun measure(text: String, style: PosterTypeStyle, sizePx: Float): Float =
        measure(text, sizePx, style.weight, style.letterSpacingEm)

    /**
     * The style multiplier is clamped to 0.9..2.2, so a value of 3.0 at 20px gives 44px.
     */
    fun lineHeight(sizePx: Float, style: PosterTypeStyle): Float =
        sizePx * style.lineHeight.coerceIn(0.9f, 2.2f)

    /** 以 top 为顶线的基线位置，按行盒垂直居中近似 */
    fun baselineFromTop(top: Float, sizePx: Float): Float {
        // The baseline is one ascent (0.88 × size) below top, plus half the gap between the
        // default style's line height and the font size.
        val lh = lineHeight(sizePx, PosterTypeStyle(1f))
        return top + ascent(sizePx) + (lh - sizePx) * 0.5f
    }

    fun ascent(sizePx: Float): Float = sizePx * 0.88f
    fun descent(sizePx: Float): Float = sizePx * 0.24f

    fun blockHeight(lineCount: Int, sizePx: Float, style: PosterTypeStyle): Float {
        if (lineCount <= 0) return 0f
        return lineCount * lineHeight(sizePx, style)
    }

    /**
     * 单行截断并追加省略号；按估算宽度收敛。
     */
    fun truncate(
        text: String,
        maxWidth: Float,
        sizePx: Float,
        weight: PosterWeight = PosterWeight.Regular,
        letterSpacingEm: Float = 0f,
        ellipsis: String = "…"
    ): String {
        val clean = sanitize(text)
        if (clean.isEmpty()) return ""
        if (measure(clean, sizePx, weight, letterSpacingEm) <= maxWidth) return clean
        // Example: "abcdef", 20px Regular, maxWidth 50 measures 64.8; the ellipsis takes 11.2,
        // leaving 38.8, so three 10.8px letters fit and the result is "abc…". An ellipsis wider
        // than maxWidth yields "".
        val ellW = measure(ellipsis, sizePx, weight, letterSpacingEm)
        val budget = maxWidth - ellW
        if (budget <= 0f) return ""
        val builder = StringBuilder()
        var used = 0f
        for (c in clean) {
            // Repeats measure's per-character formula so the running total matches measure for the
            // kept prefix.
            val w = (charWidthEm(c) + letterSpacingEm.coerceAtLeast(0f)) * sizePx * weightFactor(weight)
            if (used + w > budget) break
            builder.append(c)
            used += w
        }
        // Trailing spaces are dropped so the ellipsis follows a visible character; if nothing
        // fits, the ellipsis is returned alone.
        while (builder.isNotEmpty() && builder[builder.length - 1] == ' ') {
            builder.setLength(builder.length - 1)
        }
        return if (builder.isEmpty()) ellipsis else builder.toString() + ellipsis
    }

    fun truncate(text: String, maxWidth: Float, style: PosterTypeStyle, sizePx: Float): String =
        truncate(text, maxWidth, sizePx, style.weight, style.letterSpacingEm)

    /**
     * 按照宽度换行（支持 CJK、英文单词、显式换行）。
     */
    fun wrap(
        text: String,
        maxWidth: Float,
        sizePx: Float,
        style: PosterTypeStyle,
        maxLines: Int = Int.MAX_VALUE
    ): List<String> {
        val clean = sanitize(text)
        if (clean.isEmpty() || maxWidth <= 0f || maxLines <= 0) return emptyList()

        val lines = ArrayList<String>()
        // One extra line is collected so overflow can be detected; Int.MAX_VALUE is kept as is
        // because adding 1 would overflow.
        val safeMax = if (maxLines == Int.MAX_VALUE) Int.MAX_VALUE else maxLines + 1
        val paragraphs = clean.split('\n')
        val current = StringBuilder()
        var truncatedByLimit = false

        // Trims trailing spaces and drops blank lines, so empty paragraphs produce no output line.
        fun flush() {
            val line = current.toString().trimEnd()
            current.setLength(0)
            if (line.isNotBlank() && lines.size < safeMax) lines.add(line)
        }

        paragraph@ for (paragraph in paragraphs) {
            if (lines.size >= safeMax) break
            val tokens = tokenize(paragraph)
            for (token in tokens) {
                if (lines.size >= safeMax) break@paragraph
                val candidate = current.toString() + token
                if (measure(candidate, sizePx, style.weight, style.letterSpacingEm) <= maxWidth) {
                    current.setLength(0)
                    current.append(candidate)
                    continue
                }
                if (current.isNotBlank()) flush()
                if (lines.size >= safeMax) break@paragraph
                // An oversize token is split by hardBreak; all pieces but the last become lines,
                // and the last stays open so following tokens can join it.
                if (measure(token, sizePx, style.weight, style.letterSpacingEm) > maxWidth) {
                    val pieces = hardBreak(token.trimStart(), maxWidth, sizePx, style)
                    for ((i, piece) in pieces.withIndex()) {
                        if (lines.size >= safeMax) {
                            truncatedByLimit = true
                            break
                        }
                        if (i == pieces.lastIndex) {
                            current.setLength(0)
                            current.append(piece)
                        } else {
                            lines.add(piece)
                        }
                    }
                } else {
                    current.setLength(0)
                    current.append(token.trimStart())
                }
            }
            flush()
        }
        if (lines.isEmpty()) return emptyList()
        val originalCount = lines.size
        // If lines overflowed maxLines or hard-break pieces were cut off, "…" is appended to the
        // last kept line and re-fitted through truncate.
        val kept = lines.take(maxLines).toMutableList()
        if ((originalCount > maxLines || truncatedByLimit) && kept.isNotEmpty()) {
            kept[kept.lastIndex] = truncate(
                kept[kept.lastIndex] + "…", maxWidth, sizePx,
                style.weight, style.letterSpacingEm, "…"
            )
        }
        return kept
    }

    /**
     * Spaces and wide characters become single tokens, '-' and '/' end the current word and stay
     * attached, and other characters accumulate: "well-known 日本" gives ["well-", "known", " ",
     * "日", "本"].
     */
    private fun tokenize(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<String>()
        val builder = StringBuilder()
        for (ch in text) {
            when {
                ch == ' ' -> {
                    if (builder.isNotEmpty()) { out.add(builder.toString()); builder.setLength(0) }
                    out.add(" ")
                }
                isWide(ch) -> {
                    if (builder.isNotEmpty()) { out.add(builder.toString()); builder.setLength(0) }
                    out.add(ch.toString())
                }
                ch == '-' || ch == '/' -> {
                    builder.append(ch)
                    out.add(builder.toString())
                    builder.setLength(0)
                }
                else -> builder.append(ch)
            }
        }
        if (builder.isNotEmpty()) out.add(builder.toString())
        return out
    }

    /**
     * The non-empty check means a single character wider than maxWidth still forms its own piece
     * rather than an empty one.
     */
    private fun hardBreak(token: String, maxWidth: Float, sizePx: Float, style: PosterTypeStyle): List<String> {
        val out = ArrayList<String>()
        val builder = StringBuilder()
        for (ch in token) {
            val next = builder.toString() + ch
            if (measure(next, sizePx, style.weight, style.letterSpacingEm) > maxWidth && builder.isNotEmpty()) {
                out.add(builder.toString())
                builder.setLength(0)
            }
            builder.append(ch)
        }
        if (builder.isNotEmpty()) out.add(builder.toString())
        return out
    }

    /** 将换行替换为空格后按单行截断 */
    fun singleLine(text: String, maxWidth: Float, sizePx: Float, style: PosterTypeStyle): String {
        val clean = text.replace('\n', ' ')
        return truncate(clean, maxWidth, style, sizePx)
    }

    /**
     * '\n' and '\t' are matched before the control-code branch, so they survive while '\r' and
     * other codes below 0x20 are dropped; tabs become spaces, space runs collapse, and both ends
     * are trimmed.
     */
    fun sanitize(text: String): String {
        if (text.isEmpty()) return ""
        val builder = StringBuilder(text.length)
        var lastWasSpace = false
        for (ch in text) {
            when {
                ch == '\r' -> continue
                ch == '\n' || ch == '\t' -> {
                    if (lastWasSpace) continue
                    builder.append(if (ch == '\n') '\n' else ' ')
                    lastWasSpace = ch == '\t'
                }
                ch.code < 0x20 -> continue
                ch == ' ' -> {
                    if (lastWasSpace) continue
                    builder.append(ch)
                    lastWasSpace = true
                }
                else -> {
                    builder.append(ch)
                    lastWasSpace = false
                }
            }
        }
        return builder.toString().trim()
    }

    /** 按字符数限制长度，超出时截断并追加省略号 */
    fun ellipsizeChars(text: String, maxChars: Int): String {
        // Keeps maxChars−1 UTF-16 chars plus "…", so "abcdef" with 4 gives "abc…".
        if (maxChars <= 0) return ""
        val clean = sanitize(text)
        return if (clean.length <= maxChars) clean else clean.take(maxChars - 1).trimEnd() + "…"
    }

    fun estimateLines(
        text: String,
        maxWidth: Float,
        sizePx: Float,
        style: PosterTypeStyle
    ): Int {
        if (text.isBlank() || maxWidth <= 0f) return 0
        val clean = sanitize(text)
        // The result is the larger of newlines+1 and the width count of the whole text as one
        // line; two newlines with 150px over 100px give max(3, 2) = 3.
        val manual = clean.count { it == '\n' }
        val totalWidth = measure(clean.replace('\n', ' '), sizePx, style.weight, style.letterSpacingEm)
        // The line count is rounded up to the next whole number: 240px of text over 100px gives 3.
        val wrapped = ceil(totalWidth / maxWidth).toInt()
        return max(manual + 1, max(1, wrapped))
    }
}
