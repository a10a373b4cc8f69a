/*
 * Puts essence posts first: b is compared against a, and false sorts before true.
 */
package com.cyrovio.schedule.core.data.social

class FeedEssenceDescComparator<T>() : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    a as BoardPost
    b as BoardPost
    return compareValues<Boolean>(b.essence, a.essence)
  }
}
