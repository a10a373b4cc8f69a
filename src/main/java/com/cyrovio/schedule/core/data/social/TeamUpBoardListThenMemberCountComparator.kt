/*
 * The wrapped comparator sets the primary order. When it reports a tie, posts with a larger
 * memberCount are placed ahead of smaller ones.
 */
package com.cyrovio.schedule.core.data.social

class TeamUpBoardListThenMemberCountComparator<T>(private val thenByDescending: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val cmp = thenByDescending.compare(o1, o2)
        if (cmp != 0) return cmp
        val a = o1 as TeamUpPost
        val b = o2 as TeamUpPost
        // Descending: larger teams first.
        return compareValues(b.memberCount, a.memberCount)
    }
}
