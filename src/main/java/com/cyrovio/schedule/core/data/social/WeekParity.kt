/*
 * Labels week parities and tests week numbers against them.
 */
package com.cyrovio.schedule.core.data.social

/** 单双周。 */
enum class WeekParity(val label: String) {
    ALL("每周"), ODD("单周"), EVEN("双周");

    fun matches(week: Int): Boolean = when (this) {
        ALL -> true
        // Week 3 leaves remainder 1, so it counts as odd; week 0 counts as even.
        ODD -> week % 2 == 1
        EVEN -> week % 2 == 0
    }
}
