/*
 * Gives each week number an odd or even parity that alternates from a chosen first-week parity. It
 * then tests a course's parity setting against a week. The two companion instances cover both
 * starting parities.
 */
package com.cyrovio.schedule.core.domain.planning

import com.cyrovio.schedule.core.domain.WeekParity

/**
 * 单双周方案：以第一周的奇偶（[firstWeek]）为锚，其余周由此顺推。
 */
data class WeekParityScheme(val firstWeek: WeekParity = WeekParity.ODD) {

    init {
        require(firstWeek != WeekParity.ALL) { "首周单双周不能为 ALL" }
    }

    /**
     * 给定周次返回它的奇偶，由锚周奇偶与周次奇偶派生；周次小于 1 时返回 [WeekParity.ALL]。
     */
    fun parityOf(week: Int): WeekParity {
        if (week < 1) return WeekParity.ALL
        // True when the week's parity agrees with whether the scheme is EVEN_FIRST. With
        // EVEN_FIRST, week 1 gives false (EVEN) and week 2 gives true (ODD).
        val sameAsAnchor = (week % 2 == 0) == (firstWeek == WeekParity.EVEN)
        return if (sameAsAnchor) WeekParity.ODD else WeekParity.EVEN
    }

    fun labelOf(week: Int): String = when (parityOf(week)) {
        WeekParity.ODD -> "单周"
        WeekParity.EVEN -> "双周"
        WeekParity.ALL -> "每周"
    }

    /** 给定周奇偶为 [parity] 时是否命中 [week]。[WeekParity.ALL] 对任意周均为真。 */
    fun matches(week: Int, parity: WeekParity): Boolean =
        parity == WeekParity.ALL || parityOf(week) == parity

    companion object {
        /** 第一周为单周。 */
        val ODD_FIRST = WeekParityScheme(WeekParity.ODD)
        /** 第一周为双周。 */
        val EVEN_FIRST = WeekParityScheme(WeekParity.EVEN)
    }
}
