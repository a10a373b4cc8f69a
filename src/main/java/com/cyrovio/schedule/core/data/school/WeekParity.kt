/*
 * Week parity types, each with a raw code and a display label.
 */
package com.cyrovio.schedule.core.data.school

/** 周类型。 */
enum class WeekParity(val raw: String, val label: String) {
    /** 单周（1、3、5…） */
    ODD("odd", "单周"),

    /** 双周（2、4、6…） */
    EVEN("even", "双周"),
    ;

    companion object {
        /**
         * Week 0 gives EVEN, and a negative odd week gives ODD because -3 % 2 is -1.
         */
        fun ofWeek(week: Int): WeekParity = if (week % 2 == 0) EVEN else ODD
    }
}
