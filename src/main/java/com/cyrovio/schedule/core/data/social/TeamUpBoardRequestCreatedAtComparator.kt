/*
 * Orders JoinRequest elements by createdAt, descending; an element of any other type fails the
 * cast.
 */
package com.cyrovio.schedule.core.data.social

class TeamUpBoardRequestCreatedAtComparator<T> : Comparator<T> {
    // Arguments swapped: newest request first.
    override fun compare(o1: T, o2: T): Int = compareValues((o2 as JoinRequest).createdAt, (o1 as JoinRequest).createdAt)
}
