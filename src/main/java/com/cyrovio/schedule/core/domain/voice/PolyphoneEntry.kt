/*
 * A character's context-dependent readings plus its fallback; defaultReading rebuilds that
 * fallback without context on each access.
 */
package com.cyrovio.schedule.core.domain.voice

/** 多音字词条。 */
data class PolyphoneEntry(
    val character: String,
    val readings: List<PolyphoneReading>,
    val defaultPinyin: String,
    val defaultSsml: String,
) {
    val defaultReading: PolyphoneReading
        get() = PolyphoneReading(defaultPinyin, defaultSsml, example = "默认")
}
