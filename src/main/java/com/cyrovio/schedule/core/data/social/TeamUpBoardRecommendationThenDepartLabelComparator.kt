/*
 * The supplied comparator ranks first. Recommendations it ties are then ordered by their card's
 * departLabel in natural ascending order, which gives equal-ranked entries a stable listing.
 */
package com.cyrovio.schedule.core.data.social

class TeamUpBoardRecommendationThenDepartLabelComparator<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val scoreCompare = thenBy.compare(o1, o2)
        if (scoreCompare != 0) {
            return scoreCompare
        }
        val left = (o1 as TeamRecommendation).card.departLabel
        val right = (o2 as TeamRecommendation).card.departLabel
        return compareValues(left, right)
    }
}
