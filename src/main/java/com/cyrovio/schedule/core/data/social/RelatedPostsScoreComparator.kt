/*
 * Orders pairs of a post and its score by score, highest first, so a 0.8 pair comes before a 0.3
 * pair.
 */
package com.cyrovio.schedule.core.data.social

class RelatedPostsScoreComparator<T>() : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    a as Pair<BoardPost, Double>
    b as Pair<BoardPost, Double>
    return compareValues<Double>(b.second, a.second)
  }
}
