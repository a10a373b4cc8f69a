package com.cyrovio.schedule.core.domain.voice

/** A record of one substitution that took place. */
data class AppliedPronunciation(
    val ruleId: String,
    val surface: String,
    val spoken: String,
    val kind: PronunciationKind,
    /** Start offset in the original text it replaced. */
    val start: Int,
    val pinyin: String? = null,
)
