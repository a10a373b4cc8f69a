/*
 * Lets the base comparator decide first, then breaks its ties by putting the most recent
 * lastActivityAt first.
 */
package com.cyrovio.schedule.core.data.social

class FeedActivityThenComparator<T>(
  private val base: Comparator<T>,
) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val c = base.compare(a, b)
    if (c != 0) return c
    a as BoardPost
    b as BoardPost
    return compareValues(b.lastActivityAt, a.lastActivityAt)
  }
}
