/*
 * The wrapped comparator decides the order first. Only when it returns zero are the two posts
 * compared by departAt, earliest first.
 */
package com.cyrovio.schedule.core.data.social

class TeamUpBoardListThenDepartAtComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val cmp = thenBy.compare(o1, o2)
        if (cmp != 0) return cmp
        val a = o1 as TeamUpPost
        val b = o2 as TeamUpPost
        return compareValues(a.departAt, b.departAt)
    }
}
