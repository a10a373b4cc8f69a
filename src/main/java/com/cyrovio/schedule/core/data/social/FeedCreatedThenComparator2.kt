/*
 * Defers to base first, and only on a zero result do posts with a later createdAt sort ahead.
 */
package com.cyrovio.schedule.core.data.social

class FeedCreatedThenComparator2<T>(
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
