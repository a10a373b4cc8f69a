/*
 * Week-start preference, each with a raw code, a long label and a short label.
 */
package com.cyrovio.schedule.core.data.school

/** 周起点偏好。 */
enum class WeekStart(val raw: String, val label: String, val shortLabel: String) {
    MONDAY("monday", "周一为一周起点", "周一起"),
    SUNDAY("sunday", "周日为一周起点", "周日起"),
    ;

    companion object {
        /**
         * Matches raw exactly and case-sensitively, so null or unknown text yields null rather
         * than a default.
         */
        fun fromRaw(raw: String?): WeekStart? = entries.firstOrNull { it.raw == raw }
    }
}
