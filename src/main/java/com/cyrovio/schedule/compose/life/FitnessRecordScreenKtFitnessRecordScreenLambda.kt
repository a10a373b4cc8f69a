/*
 * Sorts fitness records by their date string, newest first.
 */
package com.cyrovio.schedule.compose.life

/** 按日期降序（最新在前） */
class FitnessRecordDateDescendingComparator : Comparator<FitnessRecord> {
    override fun compare(o1: FitnessRecord?, o2: FitnessRecord?): Int {
        // Swapping the arguments reverses the order, and a null record throws.
        return compareValues(o2!!.date, o1!!.date)
    }
}
