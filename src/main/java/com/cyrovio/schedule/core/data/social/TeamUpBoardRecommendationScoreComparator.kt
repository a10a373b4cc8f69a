/*
 * Ranks TeamRecommendation elements by score in descending order; a non-recommendation element
 * makes the cast throw.
 */
package com.cyrovio.schedule.core.data.social

class TeamUpBoardRecommendationScoreComparator<T> : Comparator<T> {
    // Arguments swapped: highest score first.
    override fun compare(o1: T, o2: T): Int = compareValues((o2 as TeamRecommendation).score, (o1 as TeamRecommendation).score)
}
