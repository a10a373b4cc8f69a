/*
 * Puts pinned topics before unpinned ones by comparing b's pinned flag against a's.
 */
package com.cyrovio.schedule.core.data.social

class TopicsPinnedDescComparator<T>() : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    a as BoardTopic
    b as BoardTopic
    return compareValues<Boolean>(b.pinned, a.pinned)
  }
}
