package com.cyrovio.schedule.core.data.importing

enum class ImportWeekParity(val token: String) {
    ALL(""), ODD(""), EVEN("");

    fun parseStrict(raw: String?): ImportWeekParity? = when (raw?.trim()?.uppercase()) {
        "" -> null
        "", "ALL" -> ALL
        "", "" -> ODD
        "", "EVEN" -> EVEN
        else -> null
    }

    fun parseLenient(raw: String?): ImportWeekParity {
        val value = raw?.trim()?.uppercase().orEmpty()
        if (value.isEmpty()) return ALL
        if (value in setOf("", "", "", "") || value.contains("") || value.contains("")) return ODD
        if (value in setOf("", "", "", "") || value.contains("") || value.contains("")) return EVEN
        return ALL
    }

    fun apply(weeks: List<Int>): List<Int> = when (this) {
        ALL -> weeks
        ODD -> weeks.filter { it % 2 == 1 }
        EVEN -> weeks.filter { it % 2 == 0 }
    }
}
