/*
 * Classifies week-parity text: text containing 单 is Odd, otherwise text containing 双 is Even, and
 * anything else, including blank text, is All.
 */
package com.cyrovio.schedule.core.data.academic

enum class ScheduleParity(val label: String) {
    All("每周"),
    Odd("单周"),
    Even("双周");

    companion object {
        fun of(text: String): ScheduleParity {
            val t = text.trim()
            return when {
                "单" in t -> Odd
                "双" in t -> Even
                else -> All
            }
        }
    }
}
