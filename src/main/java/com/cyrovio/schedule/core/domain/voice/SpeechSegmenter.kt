/*
 * Turns raw text into timed speech segments. buildSegments normalizes the text, fragment splits it
 * in three layers (sentence, clause, then length), and pauseFor turns each fragment's terminator
 * into a pause. fragment cuts at sentence punctuation first and re-splits only sentences longer
 * than the limit. It then merges pieces shorter than the minimum into their neighbours. The object
 * holds no mutable state, and the punctuation sets and pause table are shared read-only lookups.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 语义断句器：不是按长度硬切，而是按"句末标点 > 从句标点 > 长度兜底"切分。
 *
 * - Layer A 句级：。！？；  → 自然大停顿
 * - Layer B 从句级：，,、：:  → 自然小停顿
 * - Layer C 长度兜底：超长句优先在空白/逗号处切
 */
object SpeechSegmenter {

    /**
     * splitSentences keeps sentence terminators in the fragment text, but fragment trims them off
     * before clause splitting.
     */
    private val sentenceEnd = setOf('。', '！', '？', '!', '?', '；', ';')
    /**
     * splitClauses removes clause marks from the text and keeps them only in the terminator field.
     */
    private val clauseEnd = setOf('，', ',', '、', '：', ':')
    /**
     * Base pause in milliseconds for each mark. Colons have no entry, so they fall back to each
     * caller's default.
     */
    private val pauseTable = mapOf(
        '。' to 340, '！' to 390, '？' to 330, '!' to 370, '?' to 320,
        '；' to 230, ';' to 210,
        '，' to 130, ',' to 110, '、' to 100
    )

    /**
     * Takes a base from the terminator, or from the kind when the terminator is null or not in the
     * table. It adds a kind bonus, scales, and clamps. Example: '。' with Heading at scale 1 gives
     * 340 + 120 = 460, and a null terminator with Heading gives 420 + 120 = 540.
     */
    fun pauseFor(terminator: Char?, kind: SpeechSegmentKind, scale: Float = 1f): Int {
        val base = terminator?.let { pauseTable[it] } ?: when (kind) {
            SpeechSegmentKind.Heading -> 420
            SpeechSegmentKind.Warning -> 360
            SpeechSegmentKind.Count -> 260
            SpeechSegmentKind.Closing -> 300
            else -> 250
        }
        val kindBonus = when (kind) {
            SpeechSegmentKind.Heading -> 120
            SpeechSegmentKind.Warning -> 150
            SpeechSegmentKind.Closing -> 100
            else -> 0
        }
        // Scale is limited to 0.5–2 and the result to 60–1200 ms, so a scale of 3 acts like 2.
        return ((base + kindBonus) * scale.coerceIn(0.5f, 2f)).toInt().coerceIn(60, 1200)
    }

    /** Layer A：按句末标点切成语义完整的完整句，保留标点作为停顿依据。 */
    fun splitSentences(text: String): List<SpeechFragment> {
        val out = mutableListOf<SpeechFragment>()
        val buf = StringBuilder()
        fun flush(term: Char?) {
            val s = buf.toString().trim()
            if (s.isNotEmpty()) out += SpeechFragment(s, term, pauseTable[term] ?: 300)
            buf.clear()
        }
        for (c in text) {
            buf.append(c)
            if (c in sentenceEnd) flush(c)
        }
        // 末尾无句末标点的残段：以其最后一个字符作为停顿依据
        val tail = buf.toString().trim()
        // The tail's last character becomes the terminator even if it is not punctuation. pauseFor
        // then finds no table entry for it and uses the kind default.
        if (tail.isNotEmpty()) out += SpeechFragment(tail, tail.lastOrNull(), pauseTable[tail.lastOrNull()] ?: 250)
        return out
    }

    /** Layer B：句内从句切分（，、： 等），更细的自然停顿单元。 */
    fun splitClauses(text: String): List<SpeechFragment> {
        val out = mutableListOf<SpeechFragment>()
        val buf = StringBuilder()
        fun flush(term: Char) {
            val s = buf.toString().trim()
            if (s.isNotEmpty()) out += SpeechFragment(s, term, pauseTable[term] ?: 110)
            buf.clear()
        }
        for (c in text) {
            if (c in clauseEnd) flush(c) else buf.append(c)
        }
        val tail = buf.toString().trim()
        // A trailing clause with no mark gets a null terminator and a fixed 180 ms.
        if (tail.isNotEmpty()) out += SpeechFragment(tail, null, 180)
        return out
    }

    /** Layer C 兜底：超过 max 的长段按长度硬切，优先在后半段最近的空白/从句点断开。 */
    private fun hardSplit(text: String, max: Int): List<String> {
        if (text.length <= max) return listOf(text)
        val out = mutableListOf<String>()
        var start = 0
        while (start < text.length) {
            var end = (start + max).coerceAtMost(text.length)
            if (end < text.length) {
                // 优先在 max 之前最近的空白或从句点断开
                val window = text.substring(start, end)
                // Breaks at a space or comma only if one lies past the window's midpoint. For
                // example, with max 20 and a comma at window index 14, end becomes start + 15 and
                // the comma stays in the earlier part. Otherwise the text is cut hard at max.
                val wsIdx = window.lastIndexOfAny(charArrayOf(' ', '，', ',', '、'))
                if (wsIdx > max / 2) end = wsIdx + start + 1
            }
            val part = text.substring(start, end).trim()
            if (part.isNotEmpty()) out += part
            start = end
        }
        return out
    }

    /**
     * 将一段文本按"尽量整句、足够短、自然停顿"切分成播报段。
     * 核心原则：长句完整收纳（最多到 maxChars），只在必要时按从句切，仍超长时再按长度硬切。
     */
    fun fragment(text: String, maxChars: Int = 52, minChars: Int = 8): List<SpeechFragment> {
        // Both limits are clamped, so minLimit never exceeds maxLimit.
        val maxLimit = maxChars.coerceIn(16, 120)
        val minLimit = minChars.coerceIn(4, maxLimit)
        val sentences = splitSentences(text)
        val result = mutableListOf<SpeechFragment>()
        for (sentence in sentences) {
            if (sentence.text.length <= maxLimit) {
                result += sentence
                continue
            }
            // 句子过长：按从句切；若仍超长，对每个从句做 Layer C 硬切
            val clauses = splitClauses(sentence.text.trimEnd(*sentenceEnd.toCharArray()))
            // Hard-split parts after the first carry no terminator and a 200 ms pause.
            val pieces = mutableListOf<SpeechFragment>()
            for (clause in clauses) {
                if (clause.text.length <= maxLimit) pieces += clause
                else hardSplit(clause.text, maxLimit).forEachIndexed { i, part ->
                    pieces += SpeechFragment(part, if (i == 0) clause.terminator else null, if (i == 0) clause.pauseMs else 200)
                }
            }
            // 从句过短无意义时回并到上一段（累计未超过 maxLimit）
            val merged = mutableListOf<SpeechFragment>()
            for (piece in pieces) {
                val last = merged.lastOrNull()
                // Merges when either side is under minLimit and the joined text, including the
                // one-character "，" separator, still fits maxLimit.
                if (last != null && (last.text.length < minLimit || piece.text.length < minLimit)
                    && last.text.length + 1 + piece.text.length <= maxLimit) {
                    // The joined piece keeps the later terminator when there is one, and the
                    // longer of the two pauses.
                    merged[merged.lastIndex] = SpeechFragment(last.text + "，" + piece.text, piece.terminator ?: last.terminator, maxOf(last.pauseMs, piece.pauseMs))
                } else merged += piece
            }
            // 最后一段沿用原句的句末标点与停顿
            if (merged.isNotEmpty()) {
                val tail = merged.last()
                // The last piece takes the sentence's terminator and pause, although the mark
                // itself was trimmed from its text.
                merged[merged.lastIndex] = tail.copy(terminator = sentence.terminator, pauseMs = sentence.pauseMs)
            }
            result += merged
        }
        // 整篇层面再合并过碎的相邻段，但输出不超过 maxLimit
        val merged = mutableListOf<SpeechFragment>()
        for (piece in result) {
            val last = merged.lastOrNull()
            // Across sentences, only a short preceding piece triggers a merge. No separator is
            // inserted, so the length check has no +1.
            if (last != null && last.text.length < minLimit && last.text.length + piece.text.length <= maxLimit) {
                merged[merged.lastIndex] = SpeechFragment(last.text + piece.text, piece.terminator, piece.pauseMs)
            } else merged += piece
        }
        return merged
    }

    /** 给一段原文生成最终 SpeechSegment 列表（含原文、展示、停顿、来源映射）。 */
    fun buildSegments(
        idPrefix: String,
        raw: String,
        kind: SpeechSegmentKind,
        sourceId: String?,
        options: ScriptOptions,
        emphasis: Boolean = false
    ): List<SpeechSegment> {
        val normalized = SpeechTextNormalizer.normalize(raw, options)
        // Text that is blank after normalization yields no segments rather than one empty segment.
        if (normalized.text.isBlank()) return emptyList()
        val fragments = fragment(
            normalized.text,
            maxChars = options.maxCharsPerSegment,
            minChars = options.minCharsPerSegment
        )
        return fragments.mapIndexed { index, fragment ->
            val spoken = fragment.text.trim()
            val display = spoken
            // Spoken text is derived again only when the fragment differs from the full normalized
            // text.
            val effectiveSpoken = normalizeSpokenForSegment(spoken, normalized)
            // Ids are the prefix plus the fragment index, such as "a-0" and "a-1". Concise style
            // uses 85% of the pause, with a floor of 60 ms.
            SpeechSegment(
                id = "$idPrefix-$index",
                text = display,
                spokenText = effectiveSpoken,
                kind = kind,
                pauseAfterMs = if (options.style == SpeechStyle.Concise) {
                    (pauseFor(fragment.terminator, kind, options.pauseScale) * 0.85f).toInt().coerceAtLeast(60)
                } else pauseFor(fragment.terminator, kind, options.pauseScale),
                sourceId = sourceId,
                emphasis = emphasis
            )
        }
    }

    private fun normalizeSpokenForSegment(display: String, normalized: NormalizedSpeech): String {
        // A single fragment equal to the whole text reuses the normalizer's output unchanged.
        if (display == normalized.text) return normalized.text
        // 分段文本与整句不同时，按纯文本模式重新口播化
        return com.cyrovio.schedule.core.domain.voice.PronunciationEngine
            .pronounce(display, com.cyrovio.schedule.core.domain.voice.PronunciationOptions(
                mode = com.cyrovio.schedule.core.domain.voice.PronunciationMode.Plain
            )).spoken
    }

    /** 时长估算：中文 ~4.2 字/秒（rate=1），数字、字母、标点按不同权重计。 */
    fun estimateDurationMs(text: String, rate: Float = 1f): Long {
        // Each character is weighted: CJK ideographs 1, digits 0.8, letters 0.55, listed
        // punctuation 0.35, whitespace 0, and anything else 0.3.
        if (text.isBlank()) return 0L
        var weight = 0.0
        for (c in text) {
            when {
                c.isWhitespace() -> weight += 0.0
                c in '\u4e00'..'\u9fff' -> weight += 1.0
                c.isDigit() -> weight += 0.8
                c.isLetter() -> weight += 0.55
                c in "，。！？；：、,.!?;:" -> weight += 0.35
                else -> weight += 0.3
            }
        }
        // Weight is divided by 4.2 units per second times the clamped rate. For example, two
        // Chinese characters at rate 1 give 2 / 4.2 s, about 476 ms. Non-blank text never
        // estimates below 120 ms.
        return (weight / (rate.coerceIn(0.5f, 2f) * 4.2) * 1000).toLong().coerceAtLeast(120L)
    }

    fun formatDuration(ms: Long): String {
        if (ms <= 0) return "0 秒"
        // Adding 500 rounds to the nearest second. 1499 ms shows "1 秒", 90500 ms shows "1 分 31 秒",
        // and 120000 ms drops the seconds to show "2 分".
        val totalSec = (ms + 500) / 1000
        val minutes = totalSec / 60
        val seconds = totalSec % 60
        return when {
            minutes <= 0 -> "$seconds 秒"
            seconds == 0L -> "$minutes 分"
            else -> "$minutes 分 $seconds 秒"
        }
    }
}
