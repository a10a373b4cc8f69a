/*
 * Sorts posts by where their kind constant sits in its enum declaration, so earlier constants list
 * first.
 */
package com.cyrovio.schedule.core.data.social

class TeamUpBoardListKindComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as TeamUpPost).kind.ordinal, (o2 as TeamUpPost).kind.ordinal)
}
