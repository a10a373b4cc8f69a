/*
 * Sorts TeamUpPost elements by departAt in ascending order; any other element type fails the cast.
 */
package com.cyrovio.schedule.core.data.social

class TeamUpBoardListDepartAtComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as TeamUpPost).departAt, (o2 as TeamUpPost).departAt)
}
