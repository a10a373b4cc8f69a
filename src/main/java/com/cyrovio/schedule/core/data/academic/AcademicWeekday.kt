package com.cyrovio.schedule.core.data.academic

/** 星期编号（1=周一 … 7=周日）的校验与显示。 */
object AcademicWeekday {
    private val LABELS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    fun valid(weekday: Int): Boolean = weekday in 1..7

    /** 超出 1..7 时显示为“周?”。 */
    fun label(weekday: Int): String = LABELS.getOrElse(weekday - 1) { "周?" }
}
