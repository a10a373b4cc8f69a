package com.cyrovio.schedule.core.data.social

/**
 * Equal createdAt values return zero, so ties need another key.
 */
class TeamUpBoardListCreatedAtComparator<T> : Comparator<T> {
    // Arguments swapped: newest post first.
    override fun compare(o1: T, o2: T): Int = compareValues((o2 as TeamUpPost).createdAt, (o1 as TeamUpPost).createdAt)
}
