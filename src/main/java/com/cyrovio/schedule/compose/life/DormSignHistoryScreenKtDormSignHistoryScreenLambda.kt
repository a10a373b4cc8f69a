/*
 * Sorts sign-in records by their date string, newest first.
 */
package com.cyrovio.schedule.compose.life

/** 按签到日期降序（最新在前） */
class DormSignDateDescendingComparator : Comparator<DormSignRecord> {
    override fun compare(o1: DormSignRecord?, o2: DormSignRecord?): Int {
        // Swapping the arguments reverses the order, and a null record throws.
        return compareValues(o2!!.date, o1!!.date)
    }
}
