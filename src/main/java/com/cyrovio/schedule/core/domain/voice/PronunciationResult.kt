/*
 * Holds the outcome of one pronunciation conversion and derives views over the applied hits: hits
 * filtered by kind, distinct rule ids, and whether any polyphone rule fired. Derived properties
 * are recomputed on each access.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 一次发音转换的结果：原文、朗读文本、SSML 以及命中的规则。
 */
data class PronunciationResult(
    val original: String,
    /** 转换后的朗读文本。 */
    val spoken: String,
    /** SSML 版本。 */
    val ssml: String,
    /** 实际命中并应用过的片段（surface -> spoken）。 */
    val applied: List<AppliedPronunciation>,
    /** 词典里没有的字母缩写。 */
    val unknownAcronyms: List<String>,
) {
    /** 朗读文本是否与原文不同。 */
    val changed: Boolean get() = spoken != original

    /**
     * Keeps the order of applied and returns an empty list when no hit has that kind.
     */
    fun hits(kind: PronunciationKind): List<AppliedPronunciation> =
        applied.filter { it.kind == kind }

    /** 命中过的规则 id，去重。 */
    val appliedIds: List<String> get() = applied.map { it.ruleId }.distinct()

    val hasPolyphone: Boolean get() = applied.any { it.kind == PronunciationKind.Polyphone }
}
