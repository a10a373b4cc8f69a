/*
 * Puts pinned posts first, because b is compared before a and false sorts before true.
 */
package com.cyrovio.schedule.core.data.social

class FeedPinnedDescComparator1<T>() : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    a as BoardPost
    b as BoardPost
    return compareValues<Boolean>(b.pinned, a.pinned)
  }
}
