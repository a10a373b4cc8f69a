package com.cyrovio.schedule.core.data.social

/**
 * Elements must be TeamUpPost; anything else throws ClassCastException when compared.
 */
class TeamUpBoardListSeatsLeftComparator<T> : Comparator<T> {
    // Arguments swapped: most seats left first.
    override fun compare(o1: T, o2: T): Int = compareValues((o2 as TeamUpPost).seatsLeft, (o1 as TeamUpPost).seatsLeft)
}
