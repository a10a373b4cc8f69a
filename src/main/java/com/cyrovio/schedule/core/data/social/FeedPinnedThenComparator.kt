/*
 * Applies base first, then on a tie puts pinned posts before unpinned ones by reversing the
 * Boolean order.
 */
package com.cyrovio.schedule.core.data.social

class FeedPinnedThenComparator<T>(
  private val base: Comparator<T>,
) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val c = base.compare(a, b)
    if (c != 0) return c
    a as BoardPost
    b as BoardPost
    return compareValues<Boolean>(b.pinned, a.pinned)
  }
}
