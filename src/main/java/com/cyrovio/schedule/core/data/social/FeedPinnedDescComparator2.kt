/*
 * Sorts posts so that pinned ones precede unpinned ones, by comparing their Boolean flags in
 * reverse.
 */
package com.cyrovio.schedule.core.data.social

class FeedPinnedDescComparator2<T>() : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    a as BoardPost
    b as BoardPost
    return compareValues<Boolean>(b.pinned, a.pinned)
  }
}
