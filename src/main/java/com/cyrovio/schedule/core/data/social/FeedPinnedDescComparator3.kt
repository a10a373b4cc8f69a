/*
 * Reverses the natural Boolean order of pinned, so pinned posts come first in the result.
 */
package com.cyrovio.schedule.core.data.social

class FeedPinnedDescComparator3<T>() : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    a as BoardPost
    b as BoardPost
    return compareValues<Boolean>(b.pinned, a.pinned)
  }
}
