/*
 * Week parity of a course, with the token that ImportToken.build writes, strict and lenient
 * readers of user text, and a filter over week numbers.
 */
package com.cyrovio.schedule.core.data.importing

enum class ImportWeekParity(val token: String) {
    ALL("all"), ODD("odd"), EVEN("even");

    /**
     * Input is uppercased, so all, odd and even match in any case. Blank or unknown text gives
     * null.
     */
    fun parseStrict(raw: String?): ImportWeekParity? = when (raw?.trim()?.uppercase()) {
        "" -> null
        "全部", "ALL" -> ALL
        "单周", "ODD" -> ODD
        "双周", "EVEN" -> EVEN
        else -> null
    }

    fun parseLenient(raw: String?): ImportWeekParity {
        val value = raw?.trim()?.uppercase().orEmpty()
        if (value.isEmpty()) return ALL
        // The odd check runs first, so text that contains both 单 and 双 yields ODD. Anything
        // unmatched yields ALL.
        if (value in setOf("ODD", "单", "单周", "奇数周") || value.contains("单") || value.contains("ODD")) return ODD
        if (value in setOf("EVEN", "双", "双周", "偶数周") || value.contains("双") || value.contains("EVEN")) return EVEN
        return ALL
    }

    fun apply(weeks: List<Int>): List<Int> = when (this) {
        ALL -> weeks
        // Example: weeks [1,2,3,4] give [1,3] for ODD and [2,4] for EVEN.
        ODD -> weeks.filter { it % 2 == 1 }
        EVEN -> weeks.filter { it % 2 == 0 }
    }
}
