package com.cyrovio.schedule.core.domain.voice

/** 多音字单个读音。 */
data class PolyphoneReading(
    val pinyin: String,
    val ssmlPinyin: String,
    val before: String? = null,
    val after: String? = null,
    val priority: Int = 0,
    val example: String = "",
)
