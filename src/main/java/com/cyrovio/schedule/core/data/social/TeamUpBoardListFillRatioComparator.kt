package com.cyrovio.schedule.core.data.social

/**
 * Every element must be a TeamUpPost, or comparing throws ClassCastException.
 */
class TeamUpBoardListFillRatioComparator<T> : Comparator<T> {
    // Arguments swapped: highest fill ratio first.
    override fun compare(o1: T, o2: T): Int = compareValues((o2 as TeamUpPost).fillRatio, (o1 as TeamUpPost).fillRatio)
}
