package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate

/** dish 通过所属窗口解析分类；孤儿 dish（windowId 对不上）归入未知 */
internal fun MenuDish.categoryOf(windows: List<DiningWindow>): DiningCategory? =
    windows.firstOrNull { it.id == windowId }?.category

/** 日期的中文星期。 */
fun weekdayLabel(date: LocalDate): String =
    when (date.dayOfWeek.value) {
        // DayOfWeek.value runs 1 (Monday) to 7 (Sunday), so else only catches 7, Sunday.
        1 -> "周一"
        2 -> "周二"
        3 -> "周三"
        4 -> "周四"
        5 -> "周五"
        6 -> "周六"
        else -> "周日"
    }
