/*
 * When base reports a tie, posts compare by createdAt in descending order, so newer posts come
 * first.
 */
package com.cyrovio.schedule.core.data.social

class FeedCreatedThenComparator1<T>(
  private val base: Comparator<T>,
) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val c = base.compare(a, b)
    if (c != 0) return c
    a as BoardPost
    b as BoardPost
    return compareValues(b.createdAt, a.createdAt)
  }
}
