package com.cyrovio.schedule.core.domain.voice

/**
 * 一条发音替换条目。
 */
data class PronunciationRule(
    /** 稳定 id。 */
    val id: String,
    /** 要找的原词。 */
    val surface: String,
    /** 替换成的朗读文本。 */
    val spoken: String,
    val kind: PronunciationKind,
    val priority: Int = 100,
    /** 前文条件。 */
    val before: String? = null,
    /** 后文条件。 */
    val after: String? = null,
    /** 是否按词边界匹配。 */
    val wholeWord: Boolean = true,
    val caseSensitive: Boolean = false,
    val note: String = "",
)
